/*
 * Tests the in-app billing bridge through AMTRoot, with a catalogue seeded in IabHelper before
 * start(). The purchase helper starts a buy or subscription, idles so the purchase screen is
 * launched, optionally finishes that screen, and returns the next onPurchaseFinish call after
 * those already recorded. Until IabHelper.setPaying(true), even RESULT_OK reports state 0.
 * Purchase results carry skus, states, payloads, receipts and the callback id; the states asserted
 * here are 0 for not bought, 1 for bought and 2 for restored.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;

import com.evriren.billing.PurchaseCenter;
import com.evriren.billing.util.IabHelper;
import com.evriren.engine.ShadowAMTRoot;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class PurchaseTest extends EngineTestCase
{
    @Before
    public void open()
    {
        IabHelper.addToCatalogue("gold", "Gold", "$0.99");
        IabHelper.addToCatalogue("gems", "Gems", "$4.99");
        start();
    }

    ShadowAMTRoot.Call purchase(String sku, int callback, boolean subscribe, Integer resultCode)
    {
        // Counting earlier results first lets the helper pick this purchase's result when one test
        // runs several.
        int before = ShadowAMTRoot.calls("onPurchaseFinish").size();
        if (subscribe)
        {
            AMTRoot.purchaseSubscribe(sku, sku + " pack", callback);
        }
        else
        {
            AMTRoot.purchaseStart(sku, sku + " pack", callback);
        }
        idle();
        // null finishes no screen, for a purchase that launches none.
        if (resultCode != null)
        {
            finishStartedScreen(resultCode);
        }
        return engine("onPurchaseFinish", before + 1);
    }

    @Test
    public void productInfoGivesTitlesAndPricesInBatchesReportedOnce()
    {
        // An unknown sku keeps its place in the answer with an empty title and price.
        AMTRoot.purchaseRequestProductInfo(new String[]{"gold", "gems", "none"}, 31);
        ShadowAMTRoot.Call info = engine("onPurchaseRequestProductInfoFinish");
        assertArrayEquals(new String[]{"gold", "gems", "none"}, (String[])info.arg(0));
        assertArrayEquals(new String[]{"Gold", "Gems", ""}, (String[])info.arg(1));
        assertArrayEquals(new String[]{"$0.99", "$4.99", ""}, (String[])info.arg(2));
        assertEquals(31, info.arg(3));

        // 32 skus in one request still produce a single callback with every sku in order; idling
        // afterwards shows no extra callback.
        String[] many = new String[32];
        for (int i = 0; i < many.length; i++)
        {
            many[i] = "sku" + i;
            IabHelper.addToCatalogue(many[i], "Item " + i, i + "$");
        }
        AMTRoot.purchaseRequestProductInfo(many, 32);
        info = engine("onPurchaseRequestProductInfoFinish", 2);
        assertArrayEquals(many, (String[])info.arg(0));
        assertEquals("Item 31", ((String[])info.arg(1))[31]);
        idle();
        assertEquals(2, ShadowAMTRoot.calls("onPurchaseRequestProductInfoFinish").size());
    }

    @Test
    public void purchaseIsCanceledUntilPaidThenPurchasedAndOwned() throws Exception
    {
        // Payment is not enabled yet, so RESULT_OK still reports state 0.
        ShadowAMTRoot.Call result = purchase("gold", 41, false, Activity.RESULT_OK);
        assertArrayEquals(new String[]{"gold"}, (String[])result.arg(0));
        assertArrayEquals(new int[]{0}, (int[])result.arg(1));

        IabHelper.setPaying(true);
        result = purchase("gold", 42, false, Activity.RESULT_OK);
        assertArrayEquals(new int[]{1}, (int[])result.arg(1));
        assertArrayEquals(new String[]{"gold pack"}, (String[])result.arg(2));
        // Each receipt is UTF-8 text of two Base64 parts joined by "|": the second decodes to JSON
        // naming the productId, the first is nonempty.
        String[] receipt = new String(((byte[][])result.arg(3))[0], "UTF-8").split("\\|");
        assertTrue(new String(Base64.decode(receipt[1], Base64.DEFAULT), "UTF-8").contains("\"productId\":\"gold\""));
        assertTrue(Base64.decode(receipt[0], Base64.DEFAULT).length > 0);
        assertEquals(42, result.arg(4));

        // Buying an owned item launches no screen and reports state 1 at once.
        result = purchase("gold", 43, false, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertArrayEquals(new int[]{1}, (int[])result.arg(1));
        assertArrayEquals(new String[]{"gold"}, (String[])result.arg(0));
    }

    @Test
    public void consumeRestoreAndSubscribe()
    {
        IabHelper.setPaying(true);
        purchase("gold", 51, false, Activity.RESULT_OK);
        ShadowAMTRoot.Call subscribed = purchase("gems", 52, true, Activity.RESULT_OK);
        assertArrayEquals(new int[]{1}, (int[])subscribed.arg(1));

        // Restore lists both owned items, the bought one and the subscribed one, each with state
        // 2.
        AMTRoot.purchaseRestore(53);
        ShadowAMTRoot.Call restored = engine("onPurchaseFinish", 3);
        assertArrayEquals(new String[]{"gold", "gems"}, (String[])restored.arg(0));
        assertArrayEquals(new int[]{2, 2}, (int[])restored.arg(1));

        // The first consume reports true with sku, payload and id; consuming the same item again
        // reports false.
        AMTRoot.purchaseConsume("gold", "gold pack", 54);
        ShadowAMTRoot.Call consumed = engine("onPurchaseConsumed");
        assertEquals(Arrays.asList("gold", true, "gold pack", 54), Arrays.asList(consumed.args));
        AMTRoot.purchaseConsume("gold", "gold pack", 55);
        consumed = engine("onPurchaseConsumed", 2);
        assertEquals(false, consumed.arg(1));

        // After the consume, buying again launches a screen, and cancelling it reports state 0.
        ShadowAMTRoot.Call canceled = purchase("gold", 56, false, Activity.RESULT_CANCELED);
        assertArrayEquals(new int[]{0}, (int[])canceled.arg(1));
    }

    @Test
    public void collectForgottenReportsOwnedPurchasesThatProductInfoFoundOnce()
    {
        IabHelper.setPaying(true);
        purchase("gold", 61, false, Activity.RESULT_OK);
        // With product info asked after the purchase, collectForgotten reports the owned gold once
        // with state 1; the second call returns an empty list.
        AMTRoot.purchaseRequestProductInfo(new String[]{"gold", "gems"}, 62);
        engine("onPurchaseRequestProductInfoFinish");

        AMTRoot.purchaseCollectForgotten(63);
        ShadowAMTRoot.Call collected = engine("onPurchaseFinish", 2);
        assertArrayEquals(new String[]{"gold"}, (String[])collected.arg(0));
        assertArrayEquals(new int[]{1}, (int[])collected.arg(1));
        AMTRoot.purchaseCollectForgotten(64);
        collected = engine("onPurchaseFinish", 3);
        assertEquals(0, ((String[])collected.arg(0)).length);
    }

    @Test
    public void busyAndCallbacklessRequestsAreRefused()
    {
        // While the purchase screen is still open, product info and restore are refused with empty
        // lists but keep their callback ids.
        AMTRoot.purchaseStart("gold", "gold pack", 71);
        idle();
        AMTRoot.purchaseRequestProductInfo(new String[]{"gold"}, 72);
        ShadowAMTRoot.Call refused = engine("onPurchaseRequestProductInfoFinish");
        assertEquals(0, ((String[])refused.arg(0)).length);
        assertEquals(72, refused.arg(3));
        AMTRoot.purchaseRestore(73);
        assertEquals(0, ((String[])engine("onPurchaseFinish").arg(0)).length);
        finishStartedScreen(Activity.RESULT_OK);
        engine("onPurchaseFinish", 2);

        // A callback id of 0 is answered at once as not bought, with state 0 and id 0.
        AMTRoot.purchaseStart("gems", "gems pack", 0);
        ShadowAMTRoot.Call canceled = engine("onPurchaseFinish", 3);
        assertArrayEquals(new String[]{"gems"}, (String[])canceled.arg(0));
        assertArrayEquals(new int[]{0}, (int[])canceled.arg(1));
        assertEquals(0, canceled.arg(4));

        // A product info answer that comes after the activity is gone is dropped.
        PurchaseCenter center = activity.getPurchaseCenter();
        controller.pause().stop().destroy();
        center.requestProductInfo(new String[]{"gold"}, 74);
        assertEquals(1, ShadowAMTRoot.calls("onPurchaseRequestProductInfoFinish").size());
    }
}
