package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;

import java.util.Set;

/**
 * Stand-in for Amazon's in-app purchasing client (not served). It passes each request to the
 * Appstore on the device and hands the answer to the registered listener on the main thread.
 */
public final class PurchasingService
{
    /**
     * The Appstore on this device, which the example or a test installs.
     */
    public static Appstore appstore;

    private static PurchasingListener listener;

    private PurchasingService()
    {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener)
    {
        listener = purchasingListener;
    }

    public static void getProductData(final Set<String> skus)
    {
        answer(new Runnable()
        {
            public void run()
            {
                listener.onProductDataResponse(appstore.getProductData(skus));
            }
        });
    }

    public static void purchase(final String sku)
    {
        answer(new Runnable()
        {
            public void run()
            {
                listener.onPurchaseResponse(appstore.purchase(sku));
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset)
    {
        answer(new Runnable()
        {
            public void run()
            {
                listener.onPurchaseUpdatesResponse(appstore.getPurchaseUpdates());
            }
        });
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result)
    {
        appstore.fulfill(receiptId, result);
    }

    private static void answer(Runnable answer)
    {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
