package com.belbeza.gs.plugin.storekit;

/**
 * Contains all platform agnostic names of In App Purchase plugin events.
 */
public class StorekitEventType
{
    /**
     * Event triggered when the initialization is successful.
     * EventArgs on event: StorekitEvent with the loaded products.
     */
    public static final String OnInitializeSuccess = "OnInitializeSuccess";

    /**
     * Event triggered when the initialization encounters some kind of error.
     * No eventArgs specified.
     */
    public static final String OnInitializeFail = "OnInitializeFail";

    /**
     * Event triggered when the transaction has finished successfully.
     * EventArgs on event: StorekitEvent with the purchased product.
     */
    public static final String OnPurchaseSuccess = "OnPurchaseSuccess";

    /**
     * Event triggered when the purchase has failed.
     * Event args: StorekitEvent with the reason of failure.
     */
    public static final String OnPurchaseFail = "OnPurchaseFail";

    /**
     * Event triggered when the consume has finished successfully.
     * EventArgs on event: StorekitEvent with the consumed product.
     */
    public static final String OnConsumeSuccess = "OnConsumeSuccess";

    /**
     * Event triggered when the consume has failed.
     * No eventArgs specified.
     */
    public static final String OnConsumeFail = "OnConsumeFail";

    /**
     * Event triggered when the request of an application store page opening has been finished.
     * No eventArgs specified.
     */
    public static final String OnOpenStore = "OnOpenStore";
}
