/*
 * Stand-in for the AppsFlyer install-tracking SDK: it keeps the dev key and the tracking calls
 * in memory and gives one id, made on first use and kept in the app's preferences.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppsFlyerLib
{
    static String msDevKey;
    static int msTrackingsSent;

    public static void setAppsFlyerKey(String key)
    {
        msDevKey = key;
    }

    /**
     * Only counts calls; the real SDK reports to its servers.
     */
    public static void sendTracking(Context context)
    {
        msTrackingsSent++;
    }

    public static String getAppsFlyerUID(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("AF_INSTALLATION", null);
        if (uid == null)
        {
            uid = System.currentTimeMillis() + "-" + UUID.randomUUID().getMostSignificantBits();
            prefs.edit().putString("AF_INSTALLATION", uid).commit();
        }
        return uid;
    }
}
