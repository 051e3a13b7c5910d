/*
 * Drives in-app billing for a plugin context. initialize parses an "id:type" product list into
 * products and subscriptions, picks a Google or Amazon billing manager, and registers itself as
 * that manager's handler. The expected order is onBillingInitialized, which asks the manager to
 * load owned purchases, and then onPurchasesLoaded, which on a worker thread queries listing
 * details, fills loadedProducts, sets readyToPurchase and sends OnInitializeSuccess. purchase
 * checks readyToPurchase, and its results come back later through onProductPurchased or
 * onBillingError. The manager is static so StorekitActivity can reach it.
 */
package com.belbeza.gs.plugin.storekit;

import android.content.Intent;
import android.net.Uri;

import com.anjlab.android.iab.v3.Constants;
import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.storekit.amazon.AmazonBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;
import com.belbeza.gs.plugin.storekit.google.GoogleBillingManager;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;
import com.belbeza.gs.plugin.storekit.models.StorekitPurchaseFailure;
import com.belbeza.gs.plugin.storekit.models.StorekitReceipt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Manager for in app billing processes.
 */
public class Storekit implements IBillingManager.IBillingHandler
{
    private static final String STORE_PREFIX = "market://details?id=";

    private final int PRODUCTS_BUNDLE_SIZE = 20; // Number of product ids per listing details query.

    /**
     * Both lists are rebuilt by initialize and read by initializePartitions; the Amazon manager is
     * also handed the products list.
     */
    private List<String> products;
    private List<String> subscriptions;

    /**
     * Static, so it is shared by all instances and by StorekitActivity; the latest successful
     * manager creation replaces any earlier one.
     */
    private static IBillingManager manager;

    private IPluginContext context;
    /**
     * Written on the worker thread in onPurchasesLoaded and read by purchase on the caller's
     * thread, so volatile makes the update visible there.
     */
    private volatile boolean readyToPurchase;
    private boolean autoConsume;
    private String provider;
    /**
     * Null until onPurchasesLoaded finishes; findProductById scans it to describe the product in
     * billing errors.
     */
    private volatile StorekitProduct[] loadedProducts;

    /**
     * Creates an instance of the Storekit object.
     *
     * @param context Plugin context of the current instance.
     */
    public Storekit(IPluginContext context)
    {
        this.context = context;
    }

    /**
     * Package-private so StorekitActivity can reach the manager; returns null until initialize
     * creates one.
     */
    static IBillingManager getManager()
    {
        return manager;
    }

    /**
     * Must be called to initialize the Storekit plugin.
     *
     * @param licenseKey Application licensing key for signature validations.
     */
    public void initialize(String productList, String licenseKey, boolean autoConsume, String merchantId, final String provider)
    {
        // Any throwable in this block, including malformed list entries, ends in the catch and is
        // reported as OnInitializeFail.
        try
        {
            context.log(new PluginLog(PluginLog.LogSeverity.INFO,
                    String.format("Initializing GS Storekit with '%s' products, '%s' auto consume and '%s' provider.",
                            productList, autoConsume, provider)));

            final String PRODUCT_LIST_SEPARATOR = ",";
            final String PRODUCT_TYPE_SEPARATOR = ":";

            final List<String> mixedProducts = Arrays.asList(productList.split(PRODUCT_LIST_SEPARATOR));
            if(mixedProducts == null || mixedProducts.size() == 0)
            {
                throw new IllegalArgumentException("Product list is null or empty.");
            }

            if(provider == null || provider.isEmpty())
            {
                throw new IllegalArgumentException("Provider was not.. provided.");
            }

            if(context == null)
            {
                throw new IllegalArgumentException("Context is null. Invalid initialization.");
            }

            // Only a warning; with auto consume off, consumables stay owned until consume is
            // called.
            if(!autoConsume)
            {
                context.log(new PluginLog(PluginLog.LogSeverity.WARN, "Storekit AutoConsume is off. Please consume manually after purchase."));
            }

            // Split into products and subscriptions (based on the "id:type" tags)
            this.products = new ArrayList<>();
            this.subscriptions = new ArrayList<>();

            // Tags are compared as the decimal string of the Subscription type value, so "vip:"
            // followed by that value goes to subscriptions and an entry with any other tag goes to
            // products.
            final String subscriptionTag = String.valueOf(StorekitProduct.StorekitProductType.Subscription.getValue());
            for (final String s : mixedProducts)
            {
                // An entry without ':' has no content[1], so the lookup below throws and
                // initialization fails. An empty product list splits into one such empty entry.
                final String[] content = s.split(PRODUCT_TYPE_SEPARATOR);
                if(subscriptionTag.equals(content[1]))
                {
                    subscriptions.add(content[0]);
                }
                else
                {
                    products.add(content[0]);
                }
            }

            // Upper-casing makes provider matching case-insensitive, so "google" selects GOOGLE;
            // purchase switches on this stored value too.
            this.provider = provider.toUpperCase();
            this.autoConsume = autoConsume;
            switch (this.provider)
            {
                case "GOOGLE":
                    // When the billing service is unavailable, the failure is reported and the
                    // manager is left as it was.
                    if (!GoogleBillingManager.isIabServiceAvailable(context.getActivity()))
                    {
                        // Send initialize fail event.
                        context.event(new PluginEvent(StorekitEventType.OnInitializeFail));
                        context.log(new PluginLog(PluginLog.LogSeverity.ERROR, "IAB Billing unavailable, Google Market outdated."));
                        break;
                    }
                    // Passing this as the handler routes all billing results back into the
                    // IBillingHandler methods below.
                    manager = new GoogleBillingManager(context.getActivity(), licenseKey, this.provider, merchantId, this);
                    manager.initialize();
                    break;
                case "AMAZON":
                    // Amazon receives only the non-subscription product ids.
                    manager = new AmazonBillingManager(context.getActivity(), licenseKey, this.provider, products, this);
                    manager.initialize();
                    break;
                default:
                    // An unrecognised provider goes through the same failure handler that a
                    // manager uses, and no manager is created.
                    onBillingInitializeFail(113, new RuntimeException("Unrecognized store received: " + this.provider));
                    break;
            }
        }
        catch (Throwable e)
        {
            // Send initialize fail event.
            context.event(new PluginEvent(StorekitEventType.OnInitializeFail));
            context.log(new PluginLog(PluginLog.LogSeverity.ERROR, "Initialization failure.", e));
        }
    }

    /**
     * Starts a purchase process for a given product.
     *
     * @param productId Product id of the item to be purchased.
     */
    public void purchase(final String productId, int qty)
    {
        context.log(new PluginLog(PluginLog.LogSeverity.INFO, String.format("Purchasing %s.", productId)));

        // If no manager has been set yet, the support check throws and the catch reports an
        // Unknown failure.
        try
        {
            // Check if purchasing is supported and ready.
            if (manager.isOneTimePurchaseSupported() && readyToPurchase)
            {
                // Get the product details.
                ISkuDetails skuDetails = getProductOrSubscriptionDetails(productId);

                // Check if the requested product can be found.
                if (skuDetails == null)
                {
                    // Return PurchaseFail event with error information.
                    context.event(new PluginEvent(
                            StorekitEventType.OnPurchaseFail,
                            new StorekitEvent(StorekitPurchaseFailure.ProductUnavailable)));

                    context.log(new PluginLog(PluginLog.LogSeverity.ERROR, "Product not found!"));
                }
                else
                {
                    // Do platform specific purchasing
                    switch (provider) {
                        // Google purchases go through StorekitActivity so that the activity result
                        // of the store flow is delivered to it and handed on to the manager.
                        case "GOOGLE":
                            final Intent intent = new Intent(context.getActivity(), StorekitActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("productId", productId);
                            // The product type from the listing details decides whether
                            // StorekitActivity calls subscribe or purchase.
                            intent.putExtra("isSubscription", skuDetails.getProductType() == StorekitProduct.StorekitProductType.Subscription);
                            context.getActivity().startActivity(intent);
                            break;
                        case "AMAZON":
                            // Amazon purchases start directly from the current activity; a false
                            // return becomes an exception so the catch reports an Unknown failure.
                            if(!manager.purchase(context.getActivity(), productId))
                            {
                                throw new RuntimeException(String.format("Fatal error purchasing %s.", productId));
                            }
                            break;
                    }
                }
            }
            else
            {
                // Send an event indicating purchase failure.
                context.event(new PluginEvent(
                        StorekitEventType.OnPurchaseFail,
                        new StorekitEvent(StorekitPurchaseFailure.PurchasingUnavailable)));

                context.log(new PluginLog(PluginLog.LogSeverity.ERROR, "Purchase not supported or Billing not initialized when purchasing."));
            }
        }
        catch (Throwable throwable)
        {
            // Purchase failure event should be triggered here.
            context.event(new PluginEvent(
                    StorekitEventType.OnPurchaseFail,
                    new StorekitEvent(
                            StorekitPurchaseFailure.Unknown)));

            // The product in the log is built from the id alone, because the details may not have
            // been resolved.
            context.log(new PluginLog(PluginLog.LogSeverity.ERROR, "Error during purchase.", new StorekitProduct(productId), throwable));
        }
    }

    /**
     * Sets the receipt validation flag on the plugin.
     *
     * @param value When true the receipt validation will be activated.
     */
    public void setReceiptValidation(boolean value)
    {
        try
        {
            // Before initialize creates a manager this throws, and the failure is only logged.
            manager.setReceiptValidation(value);
        }
        catch (Throwable e)
        {
            context.log(new PluginLog(PluginLog.LogSeverity.ERROR, "Set receipt validation failed", e));
        }
    }

    /**
     * Consume purchase.
     */
    private void consumeSync(StorekitProduct product, String purchaseToken)
    {
        // Called from a worker thread; a false result and an exception both lead to OnConsumeFail,
        // but only an exception has a throwable attached to the log.
        try
        {
            if(manager.consumePurchase(product.ProductId, purchaseToken))
            {
                context.event(new PluginEvent(
                        StorekitEventType.OnConsumeSuccess,
                        new StorekitEvent(product)));
            }
            else
            {
                context.event(new PluginEvent(StorekitEventType.OnConsumeFail));
                context.log(new PluginLog(PluginLog.LogSeverity.ERROR, String.format("Consume failed for token: %s", purchaseToken), product));
            }
        }
        catch (Throwable e)
        {
            context.event(new PluginEvent(StorekitEventType.OnConsumeFail));
            context.log(new PluginLog(PluginLog.LogSeverity.ERROR, String.format("Consume failed for token: %s", purchaseToken), product, e));
        }
    }

    /**
     * Consumes the purchase of the given product with the given token on a background thread.
     * Not needed for consumables when auto consume is set.
     */
    public void consume(final String productId, final String purchaseToken)
    {
        // The listing lookup happens inside the worker, so the manager's details query runs off
        // the caller's thread.
        context.log(new PluginLog(PluginLog.LogSeverity.INFO, String.format("Consuming: %s with token: %s", productId, purchaseToken)));

        new AsyncTask().execute(new Runnable() {
            public void run()
            {
                StorekitProduct p = new StorekitProduct(getProductOrSubscriptionDetails(productId));
                consumeSync(p, purchaseToken);
            }
        });
    }

    /**
     * Used when the caller already has the product, as auto consume does, so no details lookup is
     * needed.
     */
    public void consume(final StorekitProduct product, final String purchaseToken)
    {
        context.log(new PluginLog(PluginLog.LogSeverity.INFO, String.format("Consuming: %s with token: %s", product.ProductId, purchaseToken)));

        new AsyncTask().execute(new Runnable() {
            public void run()
            {
                consumeSync(product, purchaseToken);
            }
        });
    }

    /**
     * Opens the application instance in the platform store.
     */
    public void openStore(final String appId)
    {
        context.log(new PluginLog(PluginLog.LogSeverity.INFO, String.format("Opening store for app id: %s", appId)));
        // This call is not guarded; if no app can handle the market URI, startActivity throws to
        // the caller and OnOpenStore is not sent.
        context.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PREFIX + appId)));
        context.event(new PluginEvent(StorekitEventType.OnOpenStore));
    }

    //region IBillingHandler implementation.
    @Override
    public void onBillingInitialized()
    {
        try
        {
            // Log iap initialization.
            context.log(new PluginLog(PluginLog.LogSeverity.INFO, "Billing initialized."));

            // Initialization was successful, now load the local purchases on the device.
            // Will return asynchronous results through onPurchasesLoaded() at successful load.
            if(!manager.loadOwnedPurchases())
            {
                // A false return is turned into an exception so it takes the same failure path as
                // other errors.
                throw new RuntimeException("Failed to load owned purchases.");
            }
        }
        catch (Throwable e)
        {
            // Send initialize fail event.
            context.event(new PluginEvent(StorekitEventType.OnInitializeFail));
            context.log(new PluginLog(PluginLog.LogSeverity.ERROR, "Initialization failed.", e));
        }
    }

    @Override
    public void onBillingInitializeFail(int errorCode, Throwable throwable)
    {
        // Send initialize fail event.
        context.event(new PluginEvent(StorekitEventType.OnInitializeFail));
        // The code is formatted with %s, so it appears in the log as its plain decimal value.
        context.log(new PluginLog(PluginLog.LogSeverity.ERROR, String.format("Initialization failed with code: %s", errorCode), throwable));
    }

    /**
     * Initializes products from the given list, then it splits the list into partitions and initializes them per chunk.
     */
    private List<StorekitProduct> initializePartitions(Boolean isSubscription) {
        // One-time products are always listed and get a receipt if owned; subscriptions are listed
        // only while the user is subscribed.
        List<StorekitProduct> initializedPartitions = new ArrayList<>();

        // The id list is queried in chunks of PRODUCTS_BUNDLE_SIZE, so 45 ids give bundles of 20,
        // 20 and 5.
        final List<List<String>> bundles = Utils.getPartitions(isSubscription ? subscriptions : products, PRODUCTS_BUNDLE_SIZE);
        for (List<String> bundle : bundles)
        {
            List<ISkuDetails> skusDetails;
            if (isSubscription)
            {
                skusDetails = manager.getSubscriptionListingDetails(bundle);
            }
            else
            {
                skusDetails = manager.getPurchaseListingDetails(bundle);
            }

            // A null listing result skips that whole bundle without raising an error.
            if (skusDetails != null)
            {
                for (ISkuDetails productDetail : skusDetails)
                {
                    String productId = productDetail.getProductId();

                    if (isSubscription && !manager.isSubscribed(productId))
                    {
                        continue;
                    }

                    final IPurchaseInfo purchaseInfo =
                            isSubscription ?
                                    manager.getSubscriptionPurchaseInfo(productId) :
                                    manager.getPurchaseInfo(productId);

                    StorekitReceipt receipt = null;
                    if (purchaseInfo != null)
                    {
                        // A receipt is attached only when the manager has purchase info for the
                        // id, so products that are not owned carry a null receipt.
                        receipt = new StorekitReceipt(purchaseInfo, false);
                    }

                    StorekitProduct p = new StorekitProduct(productDetail, receipt);
                    initializedPartitions.add(p);
                }
            }
        }
        return initializedPartitions;
    }

    /**
     * Initializes products from the given list.
     */
    private List<StorekitProduct> initializeProducts() {
        return initializePartitions(false);
    }

    /**
     * Initializes subscriptions from the given list.
     */
    private List<StorekitProduct> initializeSubscriptions() {
        return initializePartitions(true);
    }

    /**
     * Restoring history sends no event.
     */
    @Override
    public void onPurchaseHistoryRestored()
    {
    }

    @Override
    public void onPurchasesLoaded()
    {
        // Listing queries run on a new thread, not the thread that delivered the callback.
        new AsyncTask().execute(new Runnable() {
            public void run()
            {
                try
                {
                    // Notify context of IAP readiness.
                    context.log(new PluginLog(PluginLog.LogSeverity.INFO, "Loading purchases."));

                    // At this point all purchases are loaded successfully.
                    List<StorekitProduct> products = new ArrayList<>();

                    // Products come before subscriptions, and the success event keeps that order.
                    products.addAll(initializeProducts());
                    products.addAll(initializeSubscriptions());

                    // Set the loaded products, so they can be queried by onBillingError.
                    loadedProducts = products.toArray(new StorekitProduct[products.size()]);

                    // Set ready to purchase.
                    readyToPurchase = true;

                    // Create initialize success event.
                    context.event(new PluginEvent(
                            StorekitEventType.OnInitializeSuccess,
                            new StorekitEvent(loadedProducts), null));

                }
                catch (Throwable e)
                {
                    // Send initialize fail event.
                    context.event(new PluginEvent(StorekitEventType.OnInitializeFail));
                    context.log(new PluginLog(PluginLog.LogSeverity.ERROR, "Initialization failed.", e));
                }
            }
        });
    }

    /**
     * Only three error codes map to a failure reason; any other code sends OnPurchaseFail with a
     * null reason.
     */
    @Override
    public void onBillingError(int errorCode, String sku, Throwable throwable)
    {
        StorekitPurchaseFailure reason = null;
        // Null when sku is null or empty, or when it matches no loaded product.
        StorekitProduct product = findProductById(sku);

        switch (errorCode)
        {
            case Constants.BILLING_RESPONSE_RESULT_USER_CANCELED:
                reason = StorekitPurchaseFailure.UserCancelled;
                break;
            case Constants.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                reason = StorekitPurchaseFailure.ExistingPurchasePending;
                break;
            case Constants.BILLING_ERROR_INVALID_SIGNATURE:
                // Purchase signature verification failed
                reason = StorekitPurchaseFailure.SignatureInvalid;
                break;
        }

        context.event(new PluginEvent(
                StorekitEventType.OnPurchaseFail,
                new StorekitEvent(product, reason)));

        context.log(new PluginLog(PluginLog.LogSeverity.ERROR,
                String.format(Locale.US, "Billing error: %d", errorCode), throwable));
    }

    @Override
    public void onProductPurchased(String productId, IPurchaseInfo purchase)
    {
        // Any throwable here, including one after the success event has been sent, also produces
        // OnPurchaseFail with reason Unknown.
        try
        {
            // Log successful purchase step.
            context.log(new PluginLog(PluginLog.LogSeverity.INFO, String.format("Product %s successfully purchased.", productId)));

            StorekitReceipt receipt = null;

            // Get the purchased product details.
            ISkuDetails skuDetails = getProductOrSubscriptionDetails(productId);

            // Build the receipt from the purchase info.
            if (purchase != null)
            {
                receipt = new StorekitReceipt(purchase, true);
            }

            // Send the purchase success event.
            context.event(new PluginEvent(
                    StorekitEventType.OnPurchaseSuccess,
                    new StorekitEvent(new StorekitProduct(skuDetails, receipt))));

            // Auto consume products if the appropriate property is set.
            if (autoConsume &&
                    receipt != null &&
                    skuDetails.getProductType() == StorekitProduct.StorekitProductType.Consumable)
            {
                // Consumption runs asynchronously with the purchase token from the receipt
                // payload, so its OnConsumeSuccess or OnConsumeFail arrives after
                // OnPurchaseSuccess.
                consume(new StorekitProduct(skuDetails), receipt.ReceiptObject.PayloadObject.ReceiptData.purchaseToken);
            }
        }
        catch (Throwable e)
        {
            context.event(new PluginEvent(StorekitEventType.OnPurchaseFail, new StorekitEvent(StorekitPurchaseFailure.Unknown)));
            context.log(new PluginLog(PluginLog.LogSeverity.ERROR, "Purchase processing failed.", new StorekitProduct(productId), e));
        }
    }
    //endregion

    private ISkuDetails getProductOrSubscriptionDetails(String productId)
    {
        // One-time listing details are tried first, then subscription details, so an id found in
        // both resolves as a one-time product; the result is null without a manager or when
        // neither query finds it.
        ISkuDetails skuDetails = null;
        if (manager == null)
        {
            return null;
        }

        skuDetails = manager.getPurchaseListingDetails(productId);
        if (skuDetails == null)
        {
            skuDetails = manager.getSubscriptionListingDetails(productId);
        }

        return skuDetails;
    }

    private StorekitProduct findProductById(String productId)
    {
        // Find loaded product with the given productId.
        if (productId == null || productId.length() == 0)
        {
            return null;
        }

        // Linear scan that returns the first product whose id matches exactly.
        for (StorekitProduct product : loadedProducts)
        {
            if (product.ProductId.equals(productId))
            {
                return product;
            }
        }
        return null;
    }
}
