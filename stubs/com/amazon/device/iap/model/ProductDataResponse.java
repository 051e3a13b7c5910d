package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Stand-in for Amazon's in-app purchasing client (not served): the products found, by sku.
 */
public class ProductDataResponse
{
    public enum RequestStatus
    {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    /**
     * Unlike Amazon's response, this one has no unavailable skus and no request id.
     */
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData)
    {
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus()
    {
        return requestStatus;
    }

    public Map<String, Product> getProductData()
    {
        return productData;
    }
}
