/*
 * Adapts the Google in-app billing helper to a purchase-center interface that reports every result
 * through a CompleteListener, tagged with an integer callback address. Purchases, subscriptions,
 * restores, product-info queries and collecting forgotten purchases each pass startSession, which
 * validates the request and sets mMode so only one session runs at a time. The helper's
 * asynchronous callbacks, onIabPurchaseFinished and onQueryInventoryFinished, fill per-session
 * result lists through applyPurchase. closeSession then hands those lists to the listener, clears
 * them and sets mMode back to None. Consuming skips the session and answers the listener directly,
 * while purchases found during product-info queries are kept for a later collectForgotten.
 */
package com.evriren.billing;

import android.content.Intent;
import android.util.Base64;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.billing.util.IabHelper;
import com.evriren.billing.util.IabResult;
import com.evriren.billing.util.Inventory;
import com.evriren.billing.util.Purchase;
import com.evriren.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One instance serves one activity, and its helper must receive activity results for purchase
 * flows to complete.
 */
public class PurchaseCenter_impl_google implements PurchaseCenter_impl_base,
        IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.QueryInventoryFinishedListener {
    protected static final String TAG = "amt_Bil";

    /**
     * None means idle, and every other value makes isBusy true so that startSession rejects a
     * second request.
     */
    enum Mode {
        None,
        Purchase,
        Restore,
        GetProductInfo,
        CollectForgotten
    }

    private IabHelper mHelper = null;
    /**
     * Set only by the asynchronous setup callback, so until setup succeeds every session and
     * consume request is rejected.
     */
    private boolean mSupported = false;

    /**
     * Product-info batching state: mProductsToRequest holds ids not yet queried,
     * mProductsRequesting holds the batch in flight, and the three Requested lists are parallel,
     * with one entry per queried id at the same index.
     */
    private List<String> mProductsRequesting = new ArrayList<>();
    private List<String> mProductsToRequest = new ArrayList<>();
    private ArrayList<String> mProductsRequestedSkus = new ArrayList<>();
    private ArrayList<String> mProductsRequestedTitles = new ArrayList<>();
    private ArrayList<String> mProductsRequestedPrices = new ArrayList<>();
    private CompleteListener mCompleteListener = null;
    private Mode mMode = Mode.None;
    /**
     * Product of the current purchase session, used by applyPurchase and the purchase callbacks
     * when the helper returns no Purchase object.
     */
    private String mProductId;
    /**
     * Echoed back to the listener with each result; 0 means no callback, and both startSession and
     * consumePurchase refuse it.
     */
    private int mFinishCallbackAddress = 0;

    /**
     * Survives across sessions and is emptied only by a successful collectForgotten or by destroy.
     */
    private ArrayList<Purchase> mForgottenPurchases = new ArrayList<Purchase>();
    /**
     * Four parallel lists where one index describes one purchase record; applyPurchase appends to
     * all four together so their sizes stay equal.
     */
    private ArrayList<String> mPurchasingProductsData = new ArrayList<String>();
    private ArrayList<String> mPurchasingItemsData = new ArrayList<String>();
    private ArrayList<byte[]> mPurchasingReceiptsData = new ArrayList<byte[]>();
    private ArrayList<PurchaseState> mPurchasingStatesData = new ArrayList<PurchaseState>();

    /**
     * Setup finishes asynchronously, so mSupported stays false until the callback reports success,
     * and requests made before then are rejected.
     */
    public PurchaseCenter_impl_google(AMTActivity activity) {
        mSupported = false;
        try {
            mHelper = new IabHelper(activity, activity.getAppPublicKey());
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    mSupported = result.isSuccess();
                    if (!mSupported) {
                        AMTActivity.log(TAG, "Problem setting up In-app Billing: " + result);
                        String errMessage = "Purchasing not supported";
                        // 3: billing unavailable
                        if (3 == result.getResponse()) {
                            errMessage = "Your version of Google Play is too old, please update!";
                        }
                        AMTRoot.showMessageBox("Warning", errMessage, 0);
                    }
                }
            });
        } catch (Exception e) {
            // Leaving mHelper null together with mSupported false keeps startSession and
            // consumePurchase from ever reaching the helper.
            mSupported = false;
            mHelper = null;
            AMTActivity.log(TAG, "Exception was thrown while setting up In-app Billing: " + e.getLocalizedMessage());
            AMTRoot.showMessageBox("Warning", "Purchasing not supported", 0);
        }

        mMode = Mode.None;
    }

    @Override
    public void destroy() {
        // Disposes the helper and drops all state, including forgotten purchases, without calling
        // the listener for a session that may still be running.
        if (null != mHelper) {
            mHelper.dispose();
        }

        mHelper = null;
        mMode = Mode.None;
        mProductId = null;
        mFinishCallbackAddress = 0;
        mForgottenPurchases.clear();
        mPurchasingProductsData.clear();
        mPurchasingItemsData.clear();
        mPurchasingReceiptsData.clear();
        mPurchasingStatesData.clear();
    }

    @Override
    public void start(AMTActivity activity) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding is what lets the helper finish a launched purchase flow and call
        // onIabPurchaseFinished.
        if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isBusy() {
        return mMode != Mode.None;
    }

    /**
     * Returns false only when startSession refuses, and in that case startSession has already sent
     * the listener empty arrays.
     */
    @Override
    public boolean requestProductInfo(String[] productIdentifiers, int callbackAddress) {
        boolean requested = false;

        if (startSession(Mode.GetProductInfo, callbackAddress, null, null)) {
            try {
                // Copied into an ArrayList because the batching loop removes entries, which the
                // fixed-size Arrays.asList list would not allow.
                mProductsToRequest = new ArrayList<String>(Arrays.asList(productIdentifiers));
                requested = requestProductInfoImpl();
            } catch (Exception e) {
                AMTActivity.log(TAG, "Fail to request product info, exception occured: " + e.getLocalizedMessage());
                // closeSession reports the empty lists to the listener, so the request still
                // counts as answered and true is returned.
                closeSession();
                requested = true;
            }
        }

        return requested;
    }

    /**
     * Moves up to 15 ids from the pending list into a new batch and queries it. For example, 40
     * ids become batches of 15, 15 and 10, each after the first started from
     * onQueryInventoryFinished. Does nothing and returns false outside GetProductInfo mode.
     */
    private boolean requestProductInfoImpl() {
        boolean requested = false;

        if (mMode == Mode.GetProductInfo) {
            try {
                // query the products in batches of at most 15
                mProductsRequesting.clear();
                while (mProductsRequesting.size() < 15 && mProductsToRequest.size() > 0) {
                    mProductsRequesting.add(mProductsToRequest.get(0));
                    mProductsToRequest.remove(0);
                }
                // Passing true asks for SKU details as well, which is where the titles and prices
                // read in the callback come from.
                mHelper.queryInventoryAsync(true, mProductsRequesting, this);
            } catch (Exception e) {
                AMTActivity.log(TAG, "Fail to request impl product info, exception occured: " + e.getLocalizedMessage());
                closeSession();
            }

            // Also true after an exception, because closeSession has by then delivered the result.
            requested = true;
        }

        return requested;
    }

    /**
     * itemName is passed to the helper as the purchase payload, and applyPurchase later reads it
     * back from getDeveloperPayload as the item name.
     */
    boolean startPurchaseImpl(String productIdentifier, String itemName, int callbackAddress, boolean subscribe) {
        boolean started = false;
        if (startSession(Mode.Purchase, callbackAddress, productIdentifier, itemName)) {
            try {
                if (subscribe)
                    mHelper.launchSubscriptionPurchaseFlow(AMTActivity.get(), productIdentifier, 7552, this, itemName);
                else
                    mHelper.launchPurchaseFlow(AMTActivity.get(), productIdentifier, 7552, this, itemName);
            } catch (Exception e) {
                AMTActivity.log(TAG, "Fail to start purchase for '" + productIdentifier + "', exception occured: " + e.getLocalizedMessage());
                // If launching throws, the listener at once receives the empty purchase lists, and
                // true is returned because it has been answered.
                closeSession();
            }
            started = true;
        }

        return started;
    }

    @Override
    public boolean consumePurchase(final String productIdentifier, final String itemName, final int callbackAddress) {
        boolean started = false;
        boolean res = true;
        if (!mSupported) {
            AMTActivity.log(TAG, "Couldn't consume product, purchasing not supported!");
            res = false;
        }

        if (callbackAddress == 0) {
            AMTActivity.log(TAG, "Couldn't consume product, invalid callback address!");
            res = false;
        }

        final AMTActivity activity = AMTActivity.get();

        if (activity == null) {
            AMTActivity.log(TAG, "Couldn't consume product, activity not exists!");
            res = false;
        }

        // When validation fails the listener is told false at once, and false is also returned.
        if (!res) {
            if (mCompleteListener != null) {
                mCompleteListener.onPurchaseConsumed(productIdentifier, false, itemName, callbackAddress);
            } else {
                AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!");
            }
        } else {
            try {
                AMTActivity.log(TAG, "Consuming start for product: '" + productIdentifier);
                // consumeAsync needs the Purchase object, so the inventory is queried first to
                // look it up by product id.
                IabHelper.QueryInventoryFinishedListener invFinish = new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isFailure()) {
                            AMTActivity.log(TAG, "Fail to request inventory for consume product: " + result);
                        }

                        // A failed query is only logged; a null inventory or a missing purchase
                        // then reports the consume as failed.
                        if (null != inv && inv.hasPurchase(productIdentifier)) {
                            Purchase purchase = inv.getPurchase(productIdentifier);
                            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    if (result.isFailure()) {
                                        AMTActivity.log(TAG, "Consuming error: " + result + " for product: " + ((purchase != null) ? purchase.getSku() : "null"));
                                    }
                                    mCompleteListener.onPurchaseConsumed(productIdentifier, result.isSuccess(), itemName, callbackAddress);
                                }
                            });
                        } else {
                            mCompleteListener.onPurchaseConsumed(productIdentifier, false, itemName, callbackAddress);
                        }

                    }
                };
                mHelper.queryInventoryAsync(invFinish);
                started = true;
            } catch (Exception e) {
                AMTActivity.log(TAG, "Fail to consume product '" + productIdentifier + "', exception occured: " + e.getLocalizedMessage());
                mCompleteListener.onPurchaseConsumed(productIdentifier, false, itemName, callbackAddress);
            }
        }

        return started;
    }

    @Override
    public boolean startPurchase(String productIdentifier, String itemName, int callbackAddress) {
        return startPurchaseImpl(productIdentifier, itemName, callbackAddress, false);
    }

    @Override
    public boolean restorePurchases(int callbackAddress) {
        boolean started = false;

        if (startSession(Mode.Restore, callbackAddress, null, null)) {
            try {
                mHelper.queryInventoryAsync(this);
            } catch (Exception e) {
                AMTActivity.log(TAG, "Fail to restore purchases, exception occured: " + e.getLocalizedMessage());
                closeSession();
            }

            started = true;
        }

        return started;
    }

    @Override
    public boolean startSubscribe(String productIdentifier, String itemName, int callbackAddress) {
        return startPurchaseImpl(productIdentifier, itemName, callbackAddress, true);
    }

    /**
     * Runs synchronously: each stored purchase is recorded as PURCHASED, since the mode is not
     * Restore, and closeSession reports them all at once. The list is cleared only after that
     * report, so if an exception interrupts the loop the purchases remain for a later call.
     */
    @Override
    public boolean collectForgotten(int callbackAddress) {
        boolean success = true;

        if (startSession(Mode.CollectForgotten, callbackAddress, null, null)) {
            try {
                for (int i = 0; i < mForgottenPurchases.size(); ++i) {
                    Purchase purchase = mForgottenPurchases.get(i);
                    applyPurchase(true, purchase);
                }

                closeSession();
                mForgottenPurchases.clear();
            } catch (Exception e) {
                AMTActivity.log(TAG, "Fail to collect forgotten purchases, exception occured: " + e.getLocalizedMessage());
                closeSession();
            }
        } else {
            // A refused session has already sent the listener empty arrays from startSession.
            success = false;
        }

        return success;
    }

    @Override
    public void setCompleteListener(CompleteListener listener) {
        mCompleteListener = listener;
    }

    /**
     * Adds one record to the four purchasing lists. The product falls back to mProductId when
     * there is no Purchase. A success becomes RESTORED in Restore mode and PURCHASED otherwise,
     * and a failure becomes CANCELED. If no product is known, the record has a null product,
     * CANCELED and empty strings.
     */
    private void applyPurchase(boolean success, Purchase purchase) {
        String product;
        if (purchase != null) {
            product = purchase.getSku();
        } else {
            product = mProductId;
        }
        String itemName = "";
        String receiptData = "";
        PurchaseState state = PurchaseState.CANCELED;

        if (product != null) {
            if (success) {
                if (mMode == Mode.Restore) {
                    state = PurchaseState.RESTORED;
                } else {
                    state = PurchaseState.PURCHASED;
                }
            } else {
                state = PurchaseState.CANCELED;
            }

            if (purchase != null) {
                itemName = purchase.getDeveloperPayload();
                // The receipt is the Base64 signature, a bar, and the Base64 original JSON. With
                // DEFAULT flags each half ends in a line break, so a signature of sig encodes to
                // c2ln followed by a newline before the bar.
                String signatureBase64 = Base64.encodeToString(purchase.getSignature().getBytes(), Base64.DEFAULT);
                String signedDataBase64 = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT);
                receiptData = signatureBase64 + "|" + signedDataBase64;
            }
        }

        mPurchasingProductsData.add(product);
        mPurchasingStatesData.add(state);
        mPurchasingItemsData.add(itemName);
        // Without a Purchase the receipt is the bytes of an empty string, so the entry is a
        // zero-length array and never null.
        mPurchasingReceiptsData.add(receiptData.getBytes());
    }

    /**
     * Checks every condition and logs each one that fails, then either answers the listener at
     * once or records the mode, callback and product and returns true. A refusal leaves any
     * running session untouched. For example, a purchase of gold for item x while busy sends one
     * entry: gold, CANCELED, x and an empty receipt.
     */
    boolean startSession(Mode mode, int callbackAddress, String productIdentifier, String itemName) {
        boolean started = false;

        AMTActivity.log(TAG, "Starting session for mode '" + mode + "'" + ((productIdentifier != null) ? " and product '" + productIdentifier + "'" : ""));
        boolean res = true;
        if (!mSupported) {
            AMTActivity.log(TAG, "Couldn't start session, purchasing not supported!");
            res = false;
        }

        if (isBusy()) {
            AMTActivity.log(TAG, "Couldn't start session, because purchase manager is busy! Mode: " + mMode);
            res = false;
        }

        // Rejects Mode.None, the only value that is not a request.
        if (mode != Mode.Purchase && mode != Mode.Restore && mode != Mode.GetProductInfo && mode != Mode.CollectForgotten) {
            AMTActivity.log(TAG, "Couldn't start session, invalid mode!");
            res = false;
        }

        if (callbackAddress == 0) {
            AMTActivity.log(TAG, "Couldn't start session, invalid callback address!");
            res = false;
        }

        if (mode == Mode.Purchase) {
            if (productIdentifier == null || productIdentifier.isEmpty() || itemName == null) {
                AMTActivity.log(TAG, "Invalid params for purchasing!");
                res = false;
            }
        }

        AMTActivity activity = AMTActivity.get();

        if (activity == null) {
            AMTActivity.log(TAG, "Couldn't continue, activity not exists!");
            res = false;
        }

        if (!res) {
            if (mCompleteListener != null) {
                if (mode == Mode.Purchase) {
                    if (productIdentifier != null && itemName != null) {
                        // Reports the requested product as CANCELED only when both ids are
                        // present; otherwise the listener gets empty arrays.
                        mCompleteListener.onPurchaseFinish(new String[]{productIdentifier}, new PurchaseState[]{PurchaseState.CANCELED}, new String[]{itemName}, new byte[][]{{}}, callbackAddress);
                    } else {
                        mCompleteListener.onPurchaseFinish(new String[]{}, new PurchaseState[]{}, new String[]{}, new byte[][]{}, callbackAddress);
                    }
                } else if (mode == Mode.CollectForgotten || mode == Mode.Restore) {
                    mCompleteListener.onPurchaseFinish(new String[]{}, new PurchaseState[]{}, new String[]{}, new byte[][]{}, callbackAddress);
                } else if (mode == Mode.GetProductInfo) {
                    mCompleteListener.onRequestProductInfoFinish(new String[]{}, new String[]{}, new String[]{}, callbackAddress);
                } else {
                    AMTActivity.log(TAG, "Fail to call callback. Unknown mode: " + mode);
                }
            } else {
                AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!");
            }
        } else {
            mMode = mode;
            mFinishCallbackAddress = callbackAddress;
            mProductId = productIdentifier;
            started = true;
        }

        return started;
    }

    /**
     * Delivers the lists that match the current mode and then resets everything. mMode changes
     * back to None last, so a startSession made from inside the listener is still refused as busy.
     * Forgotten purchases are not cleared here.
     */
    private void closeSession() {
        try {
            if (mCompleteListener != null) {
                if (mMode == Mode.Purchase || mMode == Mode.Restore || mMode == Mode.CollectForgotten) {
                    mCompleteListener.onPurchaseFinish(mPurchasingProductsData.toArray(new String[mPurchasingProductsData.size()]),
                            mPurchasingStatesData.toArray(new PurchaseState[mPurchasingStatesData.size()]),
                            mPurchasingItemsData.toArray(new String[mPurchasingItemsData.size()]),
                            mPurchasingReceiptsData.toArray(new byte[mPurchasingReceiptsData.size()][]),
                            mFinishCallbackAddress);
                } else if (mMode == Mode.GetProductInfo) {
                    mCompleteListener.onRequestProductInfoFinish(mProductsRequestedSkus.toArray(new String[mProductsRequestedSkus.size()]),
                            mProductsRequestedTitles.toArray(new String[mProductsRequestedTitles.size()]),
                            mProductsRequestedPrices.toArray(new String[mProductsRequestedPrices.size()]),
                            mFinishCallbackAddress);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call complete listener!");
        }

        mProductsToRequest.clear();
        mProductsRequesting.clear();
        mProductsRequestedSkus.clear();
        mProductsRequestedTitles.clear();
        mProductsRequestedPrices.clear();
        mPurchasingProductsData.clear();
        mPurchasingStatesData.clear();
        mPurchasingItemsData.clear();
        mPurchasingReceiptsData.clear();

        mFinishCallbackAddress = 0;
        mProductId = null;
        mMode = Mode.None;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        try {
            boolean canCloseSession = true;
            String product = null;
            if (purchase != null) {
                product = purchase.getSku();
            } else {
                product = mProductId;
            }

            // When neither the Purchase nor mProductId names a product, nothing is recorded and
            // the listener receives empty arrays.
            if (product != null) {
                AMTActivity.log(TAG, "Purchase finished for product: " + product + ", purchase state: " + ((purchase != null) ? IabHelper.getResponseDesc(purchase.getPurchaseState()) : "null"));
                if (null == purchase || !result.isSuccess()) {
                    AMTActivity.log(TAG, "Error purchasing: " + result);
                }

                int resultResponse = result.getResponse();
                // Response 0 records the purchase as a success.
                if (0 == resultResponse) {
                    applyPurchase(true, purchase);
                } else if (7 == resultResponse) //BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                {
                    if (null == purchase) {
                        AMTActivity.log(TAG, "Item already owned, but purchase is null, requesting inventory...");
                        canCloseSession = false;
                        mHelper.queryInventoryAsync(false, new ArrayList<String>(Arrays.asList(new String[]{product})), this);
                    } else {
                        applyPurchase(true, purchase);
                    }
                } else {
                    // Any other response is recorded as CANCELED, falling back to mProductId when
                    // the Purchase object is null.
                    applyPurchase(false, purchase);
                }
            }

            if (canCloseSession) {
                closeSession();
            }
        } catch (Exception e) {
            AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onIabPurchaseFinished!");
            closeSession();
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        if (mCompleteListener == null) {
            AMTActivity.log(TAG, "Fail to prcess onQueryInventoryFinished! mCompleteListener == null!");
        } else if (mMode == Mode.GetProductInfo) {
            try {
                if (result.isFailure()) {
                    AMTActivity.log(TAG, "Get product info request was failed: " + result);
                }

                // A null inventory or an empty batch ends the session with whatever earlier
                // batches collected.
                if (inv != null && mProductsRequesting.size() > 0) {
                    List<String> skus = mProductsRequesting;
                    for (int i = 0; i < skus.size(); ++i) {
                        String product = skus.get(i);
                        if (inv.hasPurchase(product)) {
                            Purchase pur = inv.getPurchase(product);
                            // Owned purchases for the queried ids are kept for collectForgotten,
                            // and indexOf keeps an equal purchase from being stored twice.
                            if (pur != null && mForgottenPurchases.indexOf(pur) < 0) {
                                AMTActivity.log(TAG, "Forgotten purchase found for product: " + product + ", state: " + IabHelper.getResponseDesc(pur.getPurchaseState()));
                                mForgottenPurchases.add(pur);
                            }
                        }

                        Purchase p = inv.getPurchase(product);

                        if (p != null) {
                            AMTActivity.log(TAG, "Product with name " + product + "has state: " + IabHelper.getResponseDesc(p.getPurchaseState()));
                        }

                        String productTitle = "";
                        String productPrice = "";

                        // Every queried id gets an entry, with empty title and price when no
                        // details came back, so the three result lists stay aligned with each
                        // other.
                        if (null != inv && inv.hasDetails(product)) {
                            SkuDetails details = inv.getSkuDetails(product);
                            productTitle = details.getTitle();
                            productPrice = details.getPrice();
                        }

                        mProductsRequestedSkus.add(product);
                        mProductsRequestedTitles.add(productTitle);
                        mProductsRequestedPrices.add(productPrice);
                    }

                    mProductsRequesting.clear();

                    // More ids remain, so the next batch is queried and the session stays open
                    // until the last batch returns.
                    if (mProductsToRequest.size() > 0) {
                        requestProductInfoImpl();
                    } else {
                        closeSession();
                    }
                } else {
                    closeSession();
                }
            } catch (Exception e) {
                AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
                mCompleteListener.onRequestProductInfoFinish(new String[]{}, new String[]{}, new String[]{}, mFinishCallbackAddress);
                closeSession();
            }
        } else if (mMode == Mode.Restore) {
            try {
                if (result.isFailure()) {
                    AMTActivity.log(TAG, "Restore request was failed: " + result);
                }

                if (null != inv) {
                    // Every owned product with a purchase is recorded as RESTORED, because the
                    // mode is Restore.
                    List<String> ownedSkus = inv.getAllOwnedSkus();
                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        String product = ownedSkus.get(i);

                        if (inv.hasPurchase(product)) {
                            Purchase purchase = inv.getPurchase(product);
                            applyPurchase(true, purchase);
                        }
                    }
                }

                closeSession();
            } catch (Exception e) {
                AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
                closeSession();
            }
        } else if (mMode == Mode.Purchase) {
            try {
                if (result.isFailure()) {
                    AMTActivity.log(TAG, "Query purchase request was failed: " + result);
                } else if (null != inv && mProductId != null) {
                    if (inv.hasPurchase(mProductId)) {
                        Purchase purchase = inv.getPurchase(mProductId);
                        applyPurchase(true, purchase);
                    } else {
                        AMTActivity.log(TAG, "Query purchase request was failed, purchase not found for product: " + mProductId);
                        // A missing purchase is recorded as CANCELED under mProductId, because no
                        // Purchase object is passed.
                        applyPurchase(false, null);
                    }
                }

                closeSession();
            } catch (Exception e) {
                AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for purchase!");
                closeSession();
            }
        }
    }
}
