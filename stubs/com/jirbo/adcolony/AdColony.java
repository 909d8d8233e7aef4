/*
 * Stand-in for the AdColony ad network: zones, their ads and the listeners, held in memory. A
 * zone has no ad until a test's own call to giveAd; each show plays one ad and reports after
 * show() returns, on the main looper.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdColony
{
    static final List<AdColonyV4VCListener> msV4VCListeners = new ArrayList<AdColonyV4VCListener>();
    static final List<AdColonyAdAvailabilityListener> msAvailabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
    /** Zone id to whether its ad will be watched to the end. */
    static final Map<String, Boolean> msAds = new HashMap<String, Boolean>();
    static String msAppId;
    static boolean msPaused;

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds)
    {
        msAppId = appId;
        msV4VCListeners.clear();
        msAvailabilityListeners.clear();
    }

    public static void addV4VCListener(AdColonyV4VCListener listener)
    {
        msV4VCListeners.add(listener);
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener)
    {
        msAvailabilityListeners.add(listener);
    }

    public static void resume(Activity activity)
    {
        msPaused = false;
    }

    public static void pause()
    {
        msPaused = true;
    }

    /** A test's call: the zone gets one ad, watched to the end or not. */
    public static void giveAd(String zoneId, boolean watchedToEnd)
    {
        msAds.put(zoneId, watchedToEnd);
        for (AdColonyAdAvailabilityListener listener : msAvailabilityListeners)
        {
            listener.onAdColonyAdAvailabilityChange(true, zoneId);
        }
    }

    public static void reset()
    {
        msAds.clear();
    }

    static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
