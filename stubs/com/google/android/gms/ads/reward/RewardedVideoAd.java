/*
 * Stand-in for AdMob's rewarded video ad: loadAd loads the unit's ad when it has one, and show
 * opens, starts, rewards (when watched) and closes it, each after the call returns, on the main
 * looper (see MobileAds).
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd
{
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private Boolean mLoaded;
    private boolean mPaused;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
    {
        mListener = listener;
    }

    public void resume(Context context)
    {
        mPaused = false;
    }

    public void pause(Context context)
    {
        mPaused = true;
    }

    public boolean isLoaded()
    {
        return mLoaded != null;
    }

    /**
     * The request is ignored and loading takes the unit's ad out of MobileAds, so loading the same
     * unit again fails until a test gives another ad.
     */
    public void loadAd(final String unitId, AdRequest request)
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                mLoaded = MobileAds.msAds.remove(unitId);
                if (mLoaded != null)
                {
                    mListener.onRewardedVideoAdLoaded();
                }
                else
                {
                    mListener.onRewardedVideoAdFailedToLoad(3);
                }
            }
        });
    }

    public void show()
    {
        final Boolean watched = mLoaded;
        if (watched == null)
        {
            return;
        }
        mLoaded = null;
        mHandler.post(new Runnable()
        {
            public void run()
            {
                mListener.onRewardedVideoAdOpened();
                mListener.onRewardedVideoStarted();
                if (watched)
                {
                    mListener.onRewarded(new RewardItem());
                }
                mListener.onRewardedVideoAdClosed();
            }
        });
    }
}
