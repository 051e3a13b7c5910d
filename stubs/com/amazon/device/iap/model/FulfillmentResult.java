package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon's in-app purchasing client (not served): what became of a purchase.
 */
public enum FulfillmentResult
{
    FULFILLED,
    UNAVAILABLE
}
