package com.belbeza.gs.plugin.storekit.billing;

import com.belbeza.gs.plugin.storekit.models.StorekitProduct;

/**
 * A product as the store lists it.
 */
public interface ISkuDetails
{
    String getProductId();

    StorekitProduct.StorekitProductType getProductType();

    String getTitle();

    String getDescription();

    /**
     * The price as the store shows it, with its currency.
     */
    String getPrice();
}
