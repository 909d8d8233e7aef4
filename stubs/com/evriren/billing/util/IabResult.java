/*
 * Stand-in for the billing helper's result: a response code with its message (see IabHelper).
 */
package com.evriren.billing.util;

public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse()
    {
        return mResponse;
    }

    public boolean isSuccess()
    {
        return mResponse == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    public String toString()
    {
        return "IabResult: " + mMessage;
    }
}
