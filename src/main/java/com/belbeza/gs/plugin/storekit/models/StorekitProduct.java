package com.belbeza.gs.plugin.storekit.models;

import com.belbeza.gs.plugin.core.json.JSONSerializable;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;

/**
 * A product as the game gets it: its listing and, when the user owns it, its receipt.
 */
public class StorekitProduct extends JSONSerializable
{
    /**
     * The type of a product; its value is the type tag of the product list ("id:tag").
     */
    public enum StorekitProductType
    {
        Consumable(0),
        NonConsumable(1),
        Subscription(2);

        private final int value;

        StorekitProductType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    public String ProductId;
    public StorekitProductType Type;
    public String Title;
    public String Description;
    public String Price;
    public StorekitReceipt Receipt;

    public StorekitProduct(String productId)
    {
        ProductId = productId;
    }

    public StorekitProduct(ISkuDetails details)
    {
        this(details, null);
    }

    public StorekitProduct(ISkuDetails details, StorekitReceipt receipt)
    {
        ProductId = details.getProductId();
        Type = details.getProductType();
        Title = details.getTitle();
        Description = details.getDescription();
        Price = details.getPrice();
        Receipt = receipt;
    }
}
