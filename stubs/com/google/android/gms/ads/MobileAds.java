/*
 * Stand-in for AdMob's rewarded video service, held in memory. An ad unit has no ad until a
 * test's own call to giveAd (see RewardedVideoAd).
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.HashMap;
import java.util.Map;

public class MobileAds
{
    /** Ad unit id to whether its ad will be watched to the end. */
    public static final Map<String, Boolean> msAds = new HashMap<String, Boolean>();
    static String msAppId;

    public static void initialize(Context context, String appId)
    {
        msAppId = appId;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context)
    {
        return new RewardedVideoAd();
    }

    /** A test's call: the unit gets one ad, watched to the end or not. */
    public static void giveAd(String unitId, boolean watchedToEnd)
    {
        msAds.put(unitId, watchedToEnd);
    }
}
