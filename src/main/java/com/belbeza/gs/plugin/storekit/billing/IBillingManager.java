package com.belbeza.gs.plugin.storekit.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * One store's billing. Results come back through the IBillingHandler given to the manager.
 */
public interface IBillingManager
{
    /**
     * Billing callbacks: initialization, then the owned purchases loaded, then purchases and
     * errors.
     */
    interface IBillingHandler
    {
        void onBillingInitialized();

        void onBillingInitializeFail(int errorCode, Throwable throwable);

        void onPurchaseHistoryRestored();

        void onPurchasesLoaded();

        void onBillingError(int errorCode, String sku, Throwable throwable);

        void onProductPurchased(String productId, IPurchaseInfo purchase);
    }

    void initialize();

    /**
     * Loads the purchases the user owns; onPurchasesLoaded follows once they have loaded.
     */
    boolean loadOwnedPurchases();

    boolean isOneTimePurchaseSupported();

    boolean isSubscribed(String productId);

    ISkuDetails getPurchaseListingDetails(String productId);

    ISkuDetails getSubscriptionListingDetails(String productId);

    List<ISkuDetails> getPurchaseListingDetails(List<String> productIds);

    List<ISkuDetails> getSubscriptionListingDetails(List<String> productIds);

    IPurchaseInfo getPurchaseInfo(String productId);

    IPurchaseInfo getSubscriptionPurchaseInfo(String productId);

    boolean purchase(Activity activity, String productId);

    boolean subscribe(Activity activity, String productId);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    boolean consumePurchase(String productId, String purchaseToken);

    void setReceiptValidation(boolean value);
}
