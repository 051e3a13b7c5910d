package com.belbeza.gs.plugin.storekit.models;

import com.belbeza.gs.plugin.core.json.JSONSerializable;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;

/**
 * The receipt of a purchase: the store's purchase data and signature, and the token that
 * consumes it.
 */
public class StorekitReceipt extends JSONSerializable
{
    /**
     * True for a purchase just made, false for one the user already owned.
     */
    public boolean NewPurchase;
    public Receipt ReceiptObject;

    public StorekitReceipt(IPurchaseInfo purchase, boolean newPurchase)
    {
        NewPurchase = newPurchase;
        ReceiptObject = new Receipt();
        ReceiptObject.TransactionID = purchase.getOrderId();
        ReceiptObject.PayloadObject = new Payload();
        ReceiptObject.PayloadObject.json = purchase.getResponseData();
        ReceiptObject.PayloadObject.signature = purchase.getSignature();
        ReceiptObject.PayloadObject.ReceiptData = new Data();
        ReceiptObject.PayloadObject.ReceiptData.purchaseToken = purchase.getPurchaseToken();
    }

    public static class Receipt
    {
        public String TransactionID;
        public Payload PayloadObject;
    }

    public static class Payload
    {
        public String json;
        public String signature;
        public Data ReceiptData;
    }

    public static class Data
    {
        public String purchaseToken;
    }
}
