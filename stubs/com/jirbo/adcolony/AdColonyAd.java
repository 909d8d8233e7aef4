/*
 * Stand-in for an AdColony ad of one zone (see AdColony).
 */
package com.jirbo.adcolony;

/**
 * Ready only when a test gave the zone an ad, and each show uses up that one ad.
 */
public class AdColonyAd
{
    final String mZoneId;
    AdColonyAdListener mListener;
    boolean mShown = false;
    boolean mWatched = false;

    AdColonyAd(String zoneId)
    {
        mZoneId = zoneId;
    }

    public boolean isReady()
    {
        return AdColony.msAds.containsKey(mZoneId);
    }

    public boolean shown()
    {
        return mShown;
    }

    public void show()
    {
        if (!isReady())
        {
            return;
        }
        mWatched = AdColony.msAds.remove(mZoneId);
        AdColony.post(new Runnable()
        {
            public void run()
            {
                if (mListener != null)
                {
                    mListener.onAdColonyAdStarted(AdColonyAd.this);
                }
                mShown = true;
                onPlayed();
                if (mListener != null)
                {
                    mListener.onAdColonyAdAttemptFinished(AdColonyAd.this);
                }
            }
        });
    }

    void onPlayed()
    {
    }
}
