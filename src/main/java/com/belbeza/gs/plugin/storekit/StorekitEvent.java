package com.belbeza.gs.plugin.storekit;

import com.belbeza.gs.plugin.core.json.JSONSerializable;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;
import com.belbeza.gs.plugin.storekit.models.StorekitPurchaseFailure;

/**
 * Each constructor leaves the field it does not take as null. A single product, even a null one,
 * is wrapped in a one-element array.
 */
public class StorekitEvent extends JSONSerializable
{
    /**
     * Event data for the products purchased/failed in purchasing.
     */
    public StorekitProduct[] StorekitProducts;

    /**
     * Failure reason.
     */
    public StorekitPurchaseFailure PurchaseFailureReason;

    /**
     * Constructor for all loaded products (initialization usecase).
     */
    public StorekitEvent(StorekitProduct[] products)
    {
        StorekitProducts = products;
    }

    /**
     * Constructor for a single product with a failure reason.
     */
    public StorekitEvent(StorekitProduct product, StorekitPurchaseFailure purchaseFailureReason)
    {
        StorekitProducts = new StorekitProduct[] { product };
        PurchaseFailureReason = purchaseFailureReason;
    }

    /**
     * Constructor for a single product (purchase and consume usecase).
     */
    public StorekitEvent(StorekitProduct product)
    {
        StorekitProducts = new StorekitProduct[] { product };
    }

    /**
     * Constructor for general failure reason.
     */
    public StorekitEvent(StorekitPurchaseFailure purchaseFailureReason)
    {
        // Only the reason is set; StorekitProducts stays null rather than empty.
        PurchaseFailureReason = purchaseFailureReason;
    }
}
