/*
 * Serves IBillingManager from Amazon's PurchasingService, whose answers arrive on this object's
 * listener methods. initialize registers the listener and asks for data on the configured
 * products. The responses fill a product map and a receipt map, both keyed by SKU, and then call
 * the handler. Listings and purchase info are read from those maps under the lock on this object,
 * so they are null until the matching response has come in. purchase records the product it asks
 * for, because the failure responses name it.
 */
package com.belbeza.gs.plugin.storekit.amazon;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.anjlab.android.iab.v3.Constants;
import com.belbeza.gs.plugin.storekit.billing.IBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Amazon Appstore billing through Amazon's in-app purchasing client. Its answers arrive on the
 * listener; product data loads during initialize, so listings are answered from memory.
 * Failed purchases are reported with the billing codes that Storekit maps.
 */
public class AmazonBillingManager implements IBillingManager, PurchasingListener
{
    private final Activity activity;
    /**
     * The ids whose product data initialize requests.
     */
    private final List<String> productIds;
    private final IBillingHandler handler;
    /**
     * Filled only by a successful product data response, so it is empty before one arrives.
     */
    private final Map<String, Product> products = new HashMap<>();
    /**
     * One receipt per SKU: a later receipt for the same SKU replaces the earlier one.
     */
    private final Map<String, Receipt> receipts = new HashMap<>();
    /**
     * Only the latest purchase is recorded, so a second purchase before the first is answered
     * changes which product a failure names.
     */
    private String purchasingProductId;

    public AmazonBillingManager(Activity activity, String licenseKey, String provider, List<String> productIds, IBillingHandler handler)
    {
        this.activity = activity;
        this.productIds = productIds;
        this.handler = handler;
    }

    @Override
    public void initialize()
    {
        // The listener is registered before any request so that each response reaches this object.
        PurchasingService.registerListener(activity.getApplicationContext(), this);
        PurchasingService.getProductData(new HashSet<>(productIds));
    }

    @Override
    public boolean loadOwnedPurchases()
    {
        // Passing true asks for every purchase from the start. The call returns true at once, and
        // onPurchasesLoaded comes from the response.
        PurchasingService.getPurchaseUpdates(true);
        return true;
    }

    @Override
    public boolean isOneTimePurchaseSupported()
    {
        return true;
    }

    @Override
    public synchronized boolean isSubscribed(String productId)
    {
        // A product counts as subscribed when a subscription receipt is stored under its id.
        return getSubscriptionPurchaseInfo(productId) != null;
    }

    @Override
    public ISkuDetails getPurchaseListingDetails(String productId)
    {
        return details(productId, false);
    }

    @Override
    public ISkuDetails getSubscriptionListingDetails(String productId)
    {
        return details(productId, true);
    }

    @Override
    public List<ISkuDetails> getPurchaseListingDetails(List<String> productIds)
    {
        return details(productIds, false);
    }

    @Override
    public List<ISkuDetails> getSubscriptionListingDetails(List<String> productIds)
    {
        return details(productIds, true);
    }

    @Override
    public synchronized IPurchaseInfo getPurchaseInfo(String productId)
    {
        final Receipt receipt = receipts.get(productId);
        // Gives null both when no receipt is stored and when the receipt is a subscription, which
        // getSubscriptionPurchaseInfo answers instead.
        return receipt == null || receipt.getProductType() == ProductType.SUBSCRIPTION ? null : wrap(receipt);
    }

    @Override
    public synchronized IPurchaseInfo getSubscriptionPurchaseInfo(String productId)
    {
        final Receipt receipt = receipts.get(productId);
        return receipt == null || receipt.getProductType() != ProductType.SUBSCRIPTION ? null : wrap(receipt);
    }

    @Override
    public boolean purchase(Activity activity, String productId)
    {
        // Recorded before the request so that onPurchaseResponse can name the product in any
        // error.
        purchasingProductId = productId;
        PurchasingService.purchase(productId);
        return true;
    }

    @Override
    public boolean subscribe(Activity activity, String productId)
    {
        // Amazon buys subscriptions through the same purchase call.
        return purchase(activity, productId);
    }

    /**
     * Amazon's purchases end on the listener, not in an activity result.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    /**
     * The purchase token is the receipt id; the Appstore is told that the purchase is fulfilled.
     */
    @Override
    public synchronized boolean consumePurchase(String productId, String purchaseToken)
    {
        PurchasingService.notifyFulfillment(purchaseToken, FulfillmentResult.FULFILLED);
        // Dropping the receipt makes getPurchaseInfo answer null for the product afterwards. True
        // is returned without waiting for any answer.
        receipts.remove(productId);
        return true;
    }

    /**
     * Amazon signs no receipts on the device; a game validates them on its server.
     */
    @Override
    public void setReceiptValidation(boolean value)
    {
    }

    //region PurchasingListener implementation.
    @Override
    public void onProductDataResponse(ProductDataResponse response)
    {
        // A failed product data request counts as failed initialization with billing unavailable,
        // and onBillingInitialized is not called.
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL)
        {
            handler.onBillingInitializeFail(Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, new RuntimeException("Product data " + response.getRequestStatus()));
            return;
        }
        synchronized (this)
        {
            products.putAll(response.getProductData());
        }
        // The products are stored before the handler hears of initialization, so listings are
        // ready when it does.
        handler.onBillingInitialized();
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
    {
        // A failed purchase updates request is reported as an initialization failure, not as a
        // billing error.
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
        {
            handler.onBillingInitializeFail(Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, new RuntimeException("Purchase updates " + response.getRequestStatus()));
            return;
        }
        synchronized (this)
        {
            for (Receipt receipt : response.getReceipts())
            {
                receipts.put(receipt.getSku(), receipt);
            }
        }
        // While more pages remain, the next page is requested with false so it continues from the
        // last one. onPurchasesLoaded is called only after the last page: two pages give one call.
        if (response.hasMore())
        {
            PurchasingService.getPurchaseUpdates(false);
        }
        else
        {
            handler.onPurchasesLoaded();
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response)
    {
        switch (response.getRequestStatus())
        {
            case SUCCESSFUL:
                // The receipt is stored before the handler hears of it, so getPurchaseInfo and
                // isSubscribed already see the purchase.
                final Receipt receipt = response.getReceipt();
                synchronized (this)
                {
                    receipts.put(receipt.getSku(), receipt);
                }
                handler.onProductPurchased(receipt.getSku(), wrap(receipt));
                break;
            case ALREADY_PURCHASED:
                // Each failing status maps to a billing code: already purchased to item already
                // owned, an invalid SKU to item unavailable, and not supported to billing
                // unavailable.
                handler.onBillingError(Constants.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, purchasingProductId, null);
                break;
            case INVALID_SKU:
                handler.onBillingError(Constants.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, purchasingProductId, null);
                break;
            case NOT_SUPPORTED:
                handler.onBillingError(Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, purchasingProductId, null);
                break;
            default:
                // Amazon reports a purchase that the user cancelled as failed.
                handler.onBillingError(Constants.BILLING_RESPONSE_RESULT_USER_CANCELED, purchasingProductId, null);
                break;
        }
    }
    //endregion

    private synchronized ISkuDetails details(String productId, boolean subscription)
    {
        final Product product = products.get(productId);
        // A product asked for as the wrong kind gives null: with vip a subscription,
        // getPurchaseListingDetails("vip") returns null.
        if (product == null || (product.getProductType() == ProductType.SUBSCRIPTION) != subscription)
        {
            return null;
        }

        return new ISkuDetails()
        {
            public String getProductId()
            {
                return product.getSku();
            }

            public StorekitProduct.StorekitProductType getProductType()
            {
                // CONSUMABLE maps to Consumable and ENTITLED to NonConsumable, and any other
                // Amazon type to Subscription.
                switch (product.getProductType())
                {
                    case CONSUMABLE:
                        return StorekitProduct.StorekitProductType.Consumable;
                    case ENTITLED:
                        return StorekitProduct.StorekitProductType.NonConsumable;
                    default:
                        return StorekitProduct.StorekitProductType.Subscription;
                }
            }

            public String getTitle()
            {
                return product.getTitle();
            }

            public String getDescription()
            {
                return product.getDescription();
            }

            public String getPrice()
            {
                return product.getPrice();
            }
        };
    }

    private List<ISkuDetails> details(List<String> productIds, boolean subscription)
    {
        // Ids with no matching product are left out, so the list can be shorter than the ids or
        // empty, but it is not null.
        final List<ISkuDetails> details = new ArrayList<>();
        for (String productId : productIds)
        {
            final ISkuDetails found = details(productId, subscription);
            if (found != null)
            {
                details.add(found);
            }
        }
        return details;
    }

    private static IPurchaseInfo wrap(final Receipt receipt)
    {
        // The order id and the purchase token are both the receipt id, and that id is the one
        // consumePurchase passes back to the Appstore.
        return new IPurchaseInfo()
        {
            public String getOrderId()
            {
                return receipt.getReceiptId();
            }

            public String getPurchaseToken()
            {
                return receipt.getReceiptId();
            }

            public String getResponseData()
            {
                // The response data is the receipt's own JSON.
                return receipt.toJSON().toString();
            }

            public String getSignature()
            {
                return null;
            }
        };
    }
}
