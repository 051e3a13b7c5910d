package com.amazon.device.iap;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Amazon's Appstore on the device, which answers the purchasing client. It lists the
 * products it is given and owns nothing at first. It answers unpaid: a purchase fails, as when
 * the user cancels, unless setPaid(true) is called.
 */
public class Appstore
{
    private final Map<String, Product> products = new HashMap<>();
    private final List<Receipt> receipts = new ArrayList<>();
    private boolean paid;

    public void addProduct(String sku, ProductType type, String title, String description, String price)
    {
        products.put(sku, new Product(sku, type, title, description, price));
    }

    public void setPaid(boolean paid)
    {
        this.paid = paid;
    }

    synchronized ProductDataResponse getProductData(Set<String> skus)
    {
        final Map<String, Product> found = new HashMap<>();
        for (String sku : skus)
        {
            if (products.containsKey(sku))
            {
                found.put(sku, products.get(sku));
            }
        }
        // The status here is always SUCCESSFUL, and skus that are not listed are simply left out;
        // Amazon's answer also names them as unavailable.
        return new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found);
    }

    synchronized PurchaseResponse purchase(String sku)
    {
        final Product product = products.get(sku);
        if (product == null)
        {
            return new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null);
        }
        for (Receipt receipt : receipts)
        {
            if (receipt.getSku().equals(sku))
            {
                return new PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null);
            }
        }
        if (!paid)
        {
            return new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
        }
        final Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date());
        receipts.add(receipt);
        return new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
    }

    synchronized PurchaseUpdatesResponse getPurchaseUpdates()
    {
        // All receipts come in one page here, with hasMore fixed at false, whereas Amazon's answer
        // may come in pages.
        return new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(receipts), false);
    }

    /**
     * A fulfilled consumable can be bought again.
     */
    synchronized void fulfill(String receiptId, FulfillmentResult result)
    {
        for (Receipt receipt : receipts)
        {
            if (receipt.getReceiptId().equals(receiptId) && result == FulfillmentResult.FULFILLED && receipt.getProductType() == ProductType.CONSUMABLE)
            {
                receipts.remove(receipt);
                return;
            }
        }
    }
}
