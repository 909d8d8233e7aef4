/*
 * Checks ad selection across three services keyed 3, 5 and 7, whose setup strings ShadowAMTRoot
 * answers; key 1000 carries the AppsFlyer key. Each test loads or withholds ads per service, then
 * reads what the engine gets from onAdPrepared and onAdReward.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evriren.engine.ShadowAMTRoot;
import com.google.android.gms.ads.MobileAds;
import com.jirbo.adcolony.AdColony;
import com.unity3d.ads.UnityAds;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AdTest extends EngineTestCase
{
    /**
     * Priority order: the first service in this list with an ad ready wins.
     */
    static final int[] ORDER = {3, 5, 7};

    @Before
    public void configure()
    {
        ShadowAMTRoot.answer("getAdServiceParams:3", "colonyApp|rewardZone|plainZone");
        ShadowAMTRoot.answer("getAdServiceParams:5", "unityGame");
        ShadowAMTRoot.answer("getAdServiceParams:7", "admobApp|unit1");
        ShadowAMTRoot.answer("getAdServiceParams:1000", "flyerKey");
        // The ad stores are static, so each test empties them first.
        MobileAds.msAds.clear();
        UnityAds.giveAd(null);
    }

    static List<Object> reward(int count)
    {
        return Arrays.asList(engine("onAdReward", count).args);
    }

    @Test
    public void prepareReportsTheFirstReadyServiceOrNone()
    {
        start();
        AMTRoot.prepareAd(ORDER, 81);
        // With nothing loaded, the result is service -1, not ready, callback 81.
        assertEquals(Arrays.asList(-1, false, 81), Arrays.asList(engine("onAdPrepared").args));

        UnityAds.giveAd(UnityAds.FinishState.COMPLETED);
        idle();
        AMTRoot.prepareAd(ORDER, 82);
        assertEquals(Arrays.asList(5, true, 82), Arrays.asList(engine("onAdPrepared", 2).args));
        // Service 3 comes before 5 in ORDER, so once its rewarded zone is ready it wins over
        // service 5, which is also ready.
        AdColony.giveAd("rewardZone", true);
        AMTRoot.prepareAd(ORDER, 83);
        assertEquals(Arrays.asList(3, true, 83), Arrays.asList(engine("onAdPrepared", 3).args));
    }

    @Test
    public void showFallsBackToTheFirstReadyServiceAndRewardsWatchedAds()
    {
        MobileAds.giveAd("unit1", true);
        start();
        UnityAds.giveAd(UnityAds.FinishState.SKIPPED);
        idle();
        AMTRoot.showAd(10, ORDER, 91);
        // Sent while the first show is still running; the loop at the end checks that it is
        // dropped and never rewarded.
        AMTRoot.showAd(10, ORDER, 99);
        // A skipped Unity ad gives service 5 with reward 0; the completed one at 863 pays the full
        // 10.
        assertEquals(Arrays.asList(5, 0, 91), reward(1));

        UnityAds.giveAd(UnityAds.FinishState.COMPLETED);
        idle();
        AMTRoot.showAd(10, ORDER, 92);
        assertEquals(Arrays.asList(5, 10, 92), reward(2));

        AdColony.giveAd("rewardZone", false);
        AMTRoot.showAd(10, ORDER, 93);
        // An AdColony ad given false pays 0 from service 3. After that only service 7 is left and
        // pays 10, and with nothing left the result is -1, -1.
        assertEquals(Arrays.asList(3, 0, 93), reward(3));

        AMTRoot.showAd(10, ORDER, 94);
        assertEquals(Arrays.asList(7, 10, 94), reward(4));

        AMTRoot.showAd(10, ORDER, 95);
        assertEquals(Arrays.asList(-1, -1, 95), reward(5));
        for (ShadowAMTRoot.Call call : ShadowAMTRoot.calls("onAdReward"))
        {
            assertFalse(call.arg(2).equals(99));
        }
    }

    @Test
    public void showWithoutRewardPlaysThePlainZoneAndAppsFlyerKeepsItsId()
    {
        start();
        AdColony.giveAd("plainZone", true);
        AMTRoot.showAdWithoutReward(96);
        assertEquals(Arrays.asList(3, 0, 96), reward(1));

        String uid = AMTRoot.appsFlyerGetUID();
        // The id must be non-empty and the same on a second call.
        assertFalse(uid.isEmpty());
        assertEquals(uid, AMTRoot.appsFlyerGetUID());
    }
}
