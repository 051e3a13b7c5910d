package com.belbeza.gs.plugin.storekit.billing;

/**
 * A purchase as the store reports it.
 */
public interface IPurchaseInfo
{
    String getOrderId();

    /**
     * The token that consumes the purchase.
     */
    String getPurchaseToken();

    /**
     * The store's purchase data, as JSON.
     */
    String getResponseData();

    /**
     * The store's signature of the purchase data; null where the store signs none on the device.
     */
    String getSignature();
}
