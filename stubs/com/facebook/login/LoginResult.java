/*
 * Stand-in for a Facebook login result (see FacebookSdk).
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult
{
    private final AccessToken mAccessToken;

    LoginResult(AccessToken accessToken)
    {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken()
    {
        return mAccessToken;
    }
}
