package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon's in-app purchasing client (not served): the kinds of product.
 */
public enum ProductType
{
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
