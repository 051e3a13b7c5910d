/*
 * Adapts the billing v3 client's BillingProcessor to IBillingManager. Calls pass through to the
 * processor, its results are wrapped as ISkuDetails and IPurchaseInfo, and its callbacks are
 * forwarded to the handler. Two fields hold state between calls. purchasingProductId is set by
 * purchase and subscribe, and onBillingError reports it. receiptValidation decides whether wrap
 * drops transaction details that fail the processor's check. onBillingError tells an
 * initialization failure from a purchase error by whether the processor is initialized.
 */
package com.belbeza.gs.plugin.storekit.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.belbeza.gs.plugin.storekit.billing.IBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play billing through the in-app billing v3 client. Its BillingProcessor verifies each
 * purchase's signature with the licence key; its error codes are the ones Storekit maps.
 */
public class GoogleBillingManager implements IBillingManager, BillingProcessor.IBillingHandler
{
    private final BillingProcessor processor;
    private final IBillingHandler handler;
    private boolean receiptValidation;
    private String purchasingProductId;

    public GoogleBillingManager(Activity activity, String licenseKey, String provider, String merchantId, IBillingHandler handler)
    {
        this.handler = handler;
        // The processor is only created here, and it binds the billing service when initialize is
        // called.
        processor = BillingProcessor.newBillingProcessor(activity, licenseKey, merchantId, this);
    }

    public static boolean isIabServiceAvailable(Context context)
    {
        return BillingProcessor.isIabServiceAvailable(context);
    }

    @Override
    public void initialize()
    {
        processor.initialize();
    }

    @Override
    public boolean loadOwnedPurchases()
    {
        // Loading is synchronous, so onPurchasesLoaded is called before this returns, and only
        // when loading succeeded.
        final boolean loaded = processor.loadOwnedPurchasesFromGoogle();
        if (loaded)
        {
            handler.onPurchasesLoaded();
        }
        return loaded;
    }

    @Override
    public boolean isOneTimePurchaseSupported()
    {
        return processor.isOneTimePurchaseSupported();
    }

    @Override
    public boolean isSubscribed(String productId)
    {
        return processor.isSubscribed(productId);
    }

    @Override
    public ISkuDetails getPurchaseListingDetails(String productId)
    {
        return wrap(processor.getPurchaseListingDetails(productId));
    }

    @Override
    public ISkuDetails getSubscriptionListingDetails(String productId)
    {
        return wrap(processor.getSubscriptionListingDetails(productId));
    }

    @Override
    public List<ISkuDetails> getPurchaseListingDetails(List<String> productIds)
    {
        // The list is copied because the client takes an ArrayList.
        return wrap(processor.getPurchaseListingDetails(new ArrayList<>(productIds)));
    }

    @Override
    public List<ISkuDetails> getSubscriptionListingDetails(List<String> productIds)
    {
        return wrap(processor.getSubscriptionListingDetails(new ArrayList<>(productIds)));
    }

    @Override
    public IPurchaseInfo getPurchaseInfo(String productId)
    {
        // Gives null when nothing is owned, or when validation is on and the details fail the
        // check.
        return wrap(processor.getPurchaseTransactionDetails(productId));
    }

    @Override
    public IPurchaseInfo getSubscriptionPurchaseInfo(String productId)
    {
        return wrap(processor.getSubscriptionTransactionDetails(productId));
    }

    @Override
    public boolean purchase(Activity activity, String productId)
    {
        // Recorded so that a later onBillingError can name the product.
        purchasingProductId = productId;
        return processor.purchase(activity, productId);
    }

    @Override
    public boolean subscribe(Activity activity, String productId)
    {
        purchasingProductId = productId;
        return processor.subscribe(activity, productId);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns the client's answer on whether the result belonged to its purchase flow.
        return processor.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean consumePurchase(String productId, String purchaseToken)
    {
        // The client finds the token of the owned purchase itself.
        return processor.consumePurchase(productId);
    }

    /**
     * When set, an owned purchase comes with its receipt only if its signature and merchant id
     * are valid; a new purchase is always verified by the client.
     */
    @Override
    public void setReceiptValidation(boolean value)
    {
        // Read by wrap each time transaction details are turned into purchase info.
        receiptValidation = value;
    }

    //region BillingProcessor.IBillingHandler implementation.
    @Override
    public void onProductPurchased(String productId, TransactionDetails details)
    {
        // The details go through the same wrap as owned purchases, so they are subject to
        // receiptValidation too.
        handler.onProductPurchased(productId, wrap(details));
    }

    @Override
    public void onPurchaseHistoryRestored()
    {
        handler.onPurchaseHistoryRestored();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error)
    {
        // Before the billing service is bound, an error means initialization failed.
        if (processor.isInitialized())
        {
            // The product reported is the last one passed to purchase or subscribe, and it is null
            // if neither has been called.
            handler.onBillingError(errorCode, purchasingProductId, error);
        }
        else
        {
            handler.onBillingInitializeFail(errorCode, error);
        }
    }

    @Override
    public void onBillingInitialized()
    {
        handler.onBillingInitialized();
    }
    //endregion

    private IPurchaseInfo wrap(final TransactionDetails details)
    {
        // A null input gives null, as do details that fail the processor's check while validation
        // is on.
        if (details == null || (receiptValidation && !processor.isValidTransactionDetails(details)))
        {
            return null;
        }

        return new IPurchaseInfo()
        {
            public String getOrderId()
            {
                return details.orderId;
            }

            public String getPurchaseToken()
            {
                return details.purchaseToken;
            }

            public String getResponseData()
            {
                return details.purchaseInfo.responseData;
            }

            public String getSignature()
            {
                return details.purchaseInfo.signature;
            }
        };
    }

    private static List<ISkuDetails> wrap(List<SkuDetails> skus)
    {
        // A null list from the client stays null, and each item in a list is wrapped in order.
        if (skus == null)
        {
            return null;
        }

        final List<ISkuDetails> details = new ArrayList<>();
        for (SkuDetails sku : skus)
        {
            details.add(wrap(sku));
        }
        return details;
    }

    private static ISkuDetails wrap(final SkuDetails sku)
    {
        if (sku == null)
        {
            return null;
        }

        return new ISkuDetails()
        {
            public String getProductId()
            {
                return sku.productId;
            }

            /**
             * Google lists one-time products alike; they count as consumables.
             */
            public StorekitProduct.StorekitProductType getProductType()
            {
                // Subscription when the client flags a subscription, Consumable otherwise.
                return sku.isSubscription ? StorekitProduct.StorekitProductType.Subscription : StorekitProduct.StorekitProductType.Consumable;
            }

            public String getTitle()
            {
                return sku.title;
            }

            public String getDescription()
            {
                return sku.description;
            }

            public String getPrice()
            {
                return sku.priceText;
            }
        };
    }
}
