/*
 * Stand-in for the billing helper's purchase record (see IabHelper).
 */
package com.evriren.billing.util;

/**
 * A fixed-field purchase record whose state is always 0, unlike the real one parsed from JSON.
 */
public class Purchase
{
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String sku, String developerPayload, String originalJson, String signature)
    {
        mSku = sku;
        mDeveloperPayload = developerPayload;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getSku()
    {
        return mSku;
    }

    public int getPurchaseState()
    {
        return 0;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }
}
