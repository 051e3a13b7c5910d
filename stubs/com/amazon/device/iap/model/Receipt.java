package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Stand-in for Amazon's in-app purchasing client (not served): the receipt of a purchase.
 */
public class Receipt
{
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    /**
     * Amazon's receipt also tells whether and when it was cancelled and gives its purchase date;
     * this stub has getters for none of these.
     */
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate)
    {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId()
    {
        return receiptId;
    }

    public String getSku()
    {
        return sku;
    }

    public ProductType getProductType()
    {
        return productType;
    }

    public JSONObject toJSON()
    {
        try
        {
            return new JSONObject().put("receiptId", receiptId).put("sku", sku)
                    .put("itemType", productType.name()).put("purchaseDate", purchaseDate.getTime());
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
