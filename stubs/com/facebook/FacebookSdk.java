/*
 * Stand-in for the Facebook SDK and the Facebook service behind it, held in memory. Nobody is
 * signed in until a test's own call sets the account (with its friends); the login and game
 * request screens finish through the activity result, and graph requests answer from the account
 * on the main looper.
 */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FacebookSdk
{
    static JSONObject msAccount;
    static final List<JSONObject> msFriends = new ArrayList<JSONObject>();
    static String msGraphError;
    static boolean msInitialized;

    public static void sdkInitialize(Context context)
    {
        msInitialized = true;
    }

    /** A test's call: the account that the login screen signs in. */
    public static void setAccount(String id, String name, String email, String gender) throws Exception
    {
        msAccount = new JSONObject().put("id", id).put("name", name).put("email", email).put("gender", gender);
        msFriends.clear();
    }

    /** A test's call: a friend of the account, who has installed the game or not. */
    public static void addFriend(String id, String name, boolean installed) throws Exception
    {
        msFriends.add(new JSONObject().put("id", id).put("name", name).put("installed", installed));
    }

    /** A test's call: graph requests fail with this message; null lets them through. */
    public static void setGraphError(String message)
    {
        msGraphError = message;
    }

    public static String accountId()
    {
        return msAccount == null ? null : msAccount.optString("id");
    }

    /** Whether the user has this id among the account's friends. */
    public static boolean isFriend(String id)
    {
        for (JSONObject friend : msFriends)
        {
            if (friend.optString("id").equals(id))
            {
                return true;
            }
        }
        return false;
    }

    public static void reset()
    {
        msAccount = null;
        msFriends.clear();
        msGraphError = null;
        AccessToken.msCurrent = null;
    }

    static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
