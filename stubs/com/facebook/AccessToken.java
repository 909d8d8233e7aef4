/*
 * Stand-in for the Facebook access token (see FacebookSdk).
 */
package com.facebook;

/**
 * The current token lives only in a static field and is never persisted.
 */
public class AccessToken
{
    static AccessToken msCurrent;

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId)
    {
        mToken = token;
        mUserId = userId;
    }

    public static AccessToken getCurrentAccessToken()
    {
        return msCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token)
    {
        msCurrent = token;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getUserId()
    {
        return mUserId;
    }
}
