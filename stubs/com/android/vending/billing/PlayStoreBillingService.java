package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's in-app billing service, which Android binds for the billing
 * client on a device with the Play Store. It lists the products it is given and owns nothing at
 * first. Its purchase screen answers unpaid, cancelled by the user, unless setPaid(true) is
 * called; it has no key to sign a purchase with.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub
{
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> products = new HashMap<>();
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    private boolean paid;
    private int purchaseResultCode;
    private Intent purchaseResult;

    public PlayStoreBillingService(Context context)
    {
        this.context = context;
    }

    /**
     * Lists a product of the given type, "inapp" or "subs".
     */
    public void addProduct(String sku, String type, String title, String description, String price) throws JSONException
    {
        products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                .put("description", description).put("price", price));
    }

    public void setPaid(boolean paid)
    {
        this.paid = paid;
    }

    /**
     * The result code with which the purchase screen of the last buy intent closed.
     */
    public int getPurchaseResultCode()
    {
        return purchaseResultCode;
    }

    /**
     * The data with which the purchase screen of the last buy intent closed.
     */
    public Intent getPurchaseResult()
    {
        return purchaseResult;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        // The API version and package are ignored here; the Play Store answers BILLING_UNAVAILABLE
        // for an API version it does not support.
        return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
    {
        final ArrayList<String> details = new ArrayList<>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
        {
            final JSONObject product = products.get(sku);
            if (product != null && type.equals(product.optString("type")))
            {
                details.add(product.toString());
            }
        }
        final Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws android.os.RemoteException
    {
        final JSONObject product = products.get(sku);
        if (product == null || !type.equals(product.optString("type")))
        {
            return response(ITEM_UNAVAILABLE);
        }
        if (purchases.containsKey(sku))
        {
            return response(ITEM_ALREADY_OWNED);
        }

        // Here the outcome is fixed, and a paid purchase is recorded, as soon as the intent is
        // asked for; with the Play Store, both are settled on its purchase screen.
        purchaseResultCode = paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        purchaseResult = new Intent().putExtra("RESPONSE_CODE", paid ? OK : USER_CANCELED);
        if (paid)
        {
            try
            {
                final JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", packageName).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0).put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString());
                purchases.put(sku, purchase.put("type", type));
                purchaseResult.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
            }
            catch (JSONException e)
            {
                throw new android.os.RemoteException(e.getMessage());
            }
        }

        final Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"), 0));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        final ArrayList<String> data = new ArrayList<>();
        final ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : purchases.values())
        {
            if (type.equals(purchase.optString("type")))
            {
                data.add(purchase.toString());
                signatures.add("");
            }
        }
        // Every purchase comes in one page here, with no INAPP_PURCHASE_ITEM_LIST and no
        // continuation token; the Play Store always adds the sku list, and adds the token when
        // there are more.
        final Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Iterator<JSONObject> owned = purchases.values().iterator(); owned.hasNext(); )
        {
            final JSONObject purchase = owned.next();
            if (purchaseToken.equals(purchase.optString("purchaseToken")) && "inapp".equals(purchase.optString("type")))
            {
                owned.remove();
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type)
    {
        return BILLING_UNAVAILABLE;
    }

    /**
     * These three Bundle calls and isBillingSupportedExtraParams always answer BILLING_UNAVAILABLE
     * here, while the Play Store serves them from later API versions.
     */
    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload)
    {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams)
    {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams)
    {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams)
    {
        return BILLING_UNAVAILABLE;
    }

    private static Bundle response(int code)
    {
        final Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
