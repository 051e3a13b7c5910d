/*
 * The six reasons a purchase can fail, ending with Unknown.
 */
package com.belbeza.gs.plugin.storekit.models;

/**
 * Why a purchase failed.
 */
public enum StorekitPurchaseFailure
{
    PurchasingUnavailable,
    ExistingPurchasePending,
    ProductUnavailable,
    SignatureInvalid,
    UserCancelled,
    Unknown
}
