/*
 * Stand-in for the billing helper's inventory: owned purchases and product details by sku (see IabHelper).
 */
package com.evriren.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds owned purchases and product details keyed by sku, filled only by IabHelper's inventory
 * query.
 */
public class Inventory
{
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku)
    {
        return mSkuMap.containsKey(sku);
    }

    public List<String> getAllOwnedSkus()
    {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails details)
    {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase)
    {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
