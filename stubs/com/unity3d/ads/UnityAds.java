/*
 * Stand-in for the Unity Ads network, held in memory. It has no ad until a test's own call to
 * giveAd; once initialized with one it tells its listener that it is ready. A show reports start,
 * then finish with the state the test gave, after show() returns, on the main looper.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds
{
    public enum FinishState
    {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError
    {
        NOT_INITIALIZED,
        INITIALIZE_FAILED,
        SHOW_ERROR
    }

    private static final String PLACEMENT = "rewardedVideo";
    private static IUnityAdsListener msListener;
    private static FinishState msAd;
    private static boolean msDebugMode;

    public static boolean isSupported()
    {
        return true;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode)
    {
        msListener = listener;
        reportReady();
    }

    public static void setDebugMode(boolean debugMode)
    {
        msDebugMode = debugMode;
    }

    public static boolean isReady()
    {
        return msListener != null && msAd != null;
    }

    public static void show(Activity activity)
    {
        if (!isReady())
        {
            return;
        }
        final IUnityAdsListener listener = msListener;
        final FinishState result = msAd;
        msAd = null;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                listener.onUnityAdsStart(PLACEMENT);
                listener.onUnityAdsFinish(PLACEMENT, result);
            }
        });
    }

    /** A test's call: one ad that ends with the given state; null takes the ad away. */
    public static void giveAd(FinishState result)
    {
        msAd = result;
        reportReady();
    }

    private static void reportReady()
    {
        final IUnityAdsListener listener = msListener;
        if (listener != null && msAd != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public void run()
                {
                    listener.onUnityAdsReady(PLACEMENT);
                }
            });
        }
    }
}
