/*
 * Stand-in for a Facebook graph error (see FacebookSdk).
 */
package com.facebook;

public class FacebookRequestError
{
    private final String mErrorMessage;

    FacebookRequestError(String errorMessage)
    {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }
}
