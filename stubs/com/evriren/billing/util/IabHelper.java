/*
 * Stand-in for Google's in-app billing helper and the Play Store behind it. It keeps a catalogue
 * and the owned purchases in memory and answers unpaid: a purchase flow ends as cancelled by the
 * user until a test's own call to setPaying(true). Results come back on the main looper, and a
 * purchase flow finishes through the activity result, as on a device.
 */
package com.evriren.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers every call from a static catalogue, owned set and paying flag that all helper instances
 * share, and never contacts Google Play. resetStore clears that state between tests.
 */
public class IabHelper
{
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final Map<String, SkuDetails> msCatalogue = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> msOwned = new LinkedHashMap<String, Purchase>();
    private static boolean msPaying = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed = false;
    private int mRequestCode = -1;
    private String mPurchasingSku;
    private String mPayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Ignores the context and the public key, so purchase signatures are never checked against a
     * key as the real helper does.
     */
    public IabHelper(Context context, String base64PublicKey)
    {
    }

    public static synchronized void addToCatalogue(String sku, String title, String price)
    {
        msCatalogue.put(sku, new SkuDetails(sku, title, price));
    }

    public static synchronized void setPaying(boolean paying)
    {
        msPaying = paying;
    }

    public static synchronized void resetStore()
    {
        msCatalogue.clear();
        msOwned.clear();
        msPaying = false;
    }

    public static String getResponseDesc(int code)
    {
        String[] descs = {"OK", "User canceled", "Unknown", "Billing unavailable", "Item unavailable",
            "Developer error", "Error", "Item already owned", "Item not owned"};
        return code >= 0 && code < descs.length ? descs[code] : code + ":Unknown";
    }

    /**
     * Reports success on every call without binding to a billing service, so setup never fails
     * here as it can on a device.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        post(new Runnable()
        {
            public void run()
            {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void dispose()
    {
        mDisposed = true;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        synchronized (IabHelper.class)
        {
            if (msOwned.containsKey(sku))
            {
                listener.onIabPurchaseFinished(new IabResult(7, "Item already owned"), null);
                return;
            }
        }
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        mPayload = extraData;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        launchPurchaseFlow(act, sku, requestCode, listener, extraData);
    }

    /**
     * Ignores the result intent: success depends only on setPaying and RESULT_OK, whereas the real
     * helper reads the response code and purchase data from the intent.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != mRequestCode || mPurchaseListener == null)
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mRequestCode = -1;
        Purchase purchase = null;
        synchronized (IabHelper.class)
        {
            if (msPaying && resultCode == Activity.RESULT_OK)
            {
                String json = "{\"productId\":\"" + mPurchasingSku + "\",\"developerPayload\":\"" + mPayload
                    + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}";
                purchase = new Purchase(mPurchasingSku, mPayload, json, sign(json));
                msOwned.put(mPurchasingSku, purchase);
            }
        }
        listener.onIabPurchaseFinished(purchase != null ? new IabResult(0, "Success") : new IabResult(1, "User canceled."), purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
    {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
    {
        final Inventory inv = new Inventory();
        synchronized (IabHelper.class)
        {
            for (Purchase purchase : msOwned.values())
            {
                inv.addPurchase(purchase);
            }
            if (querySkuDetails && moreSkus != null)
            {
                for (String sku : new ArrayList<String>(moreSkus))
                {
                    if (msCatalogue.containsKey(sku))
                    {
                        inv.addSkuDetails(msCatalogue.get(sku));
                    }
                }
            }
        }
        post(new Runnable()
        {
            public void run()
            {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        final boolean owned;
        synchronized (IabHelper.class)
        {
            owned = msOwned.get(purchase.getSku()) == purchase;
            if (owned)
            {
                msOwned.remove(purchase.getSku());
            }
        }
        post(new Runnable()
        {
            public void run()
            {
                listener.onConsumeFinished(purchase, owned ? new IabResult(0, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(8, "Error consuming sku " + purchase.getSku()));
            }
        });
    }

    private void post(final Runnable runnable)
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                if (!mDisposed)
                {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Gives a base64 SHA-256 digest of the JSON rather than an RSA signature from Google Play.
     */
    private static String sign(String json)
    {
        try
        {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
