/*
 * Stand-in for a Facebook graph response (see FacebookSdk).
 */
package com.facebook;

public class GraphResponse
{
    private final FacebookRequestError mError;

    GraphResponse(FacebookRequestError error)
    {
        mError = error;
    }

    public FacebookRequestError getError()
    {
        return mError;
    }
}
