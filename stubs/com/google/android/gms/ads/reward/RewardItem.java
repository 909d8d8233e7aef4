/*
 * Stand-in for AdMob's reward (see MobileAds).
 */
package com.google.android.gms.ads.reward;

public class RewardItem
{
    /**
     * These values are fixed here, while AdMob gives the reward set for the ad unit.
     */
    public String getType()
    {
        return "coins";
    }

    public int getAmount()
    {
        return 1;
    }
}
