/*
 * Stand-in for AdColony's rewarded (V4VC) ad: playing it rewards the V4VC listeners (see AdColony).
 */
package com.jirbo.adcolony;

import java.util.ArrayList;

public class AdColonyV4VCAd extends AdColonyAd
{
    public AdColonyV4VCAd(String zoneId)
    {
        super(zoneId);
    }

    @Override
    void onPlayed()
    {
        for (AdColonyV4VCListener listener : new ArrayList<AdColonyV4VCListener>(AdColony.msV4VCListeners))
        {
            listener.onAdColonyV4VCReward(new AdColonyV4VCReward(mWatched));
        }
    }
}
