/*
 * Stand-in for a Facebook graph request: "me" and "my friends" answered from the account that a
 * test set, after executeAsync returns (see FacebookSdk).
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers come from the in-memory account and friends, not from Facebook; the parameters bundle is
 * kept but never read, so a fields list does not narrow the answer as it does in the SDK.
 */
public class GraphRequest
{
    public interface GraphJSONObjectCallback
    {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback
    {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mObjectCallback;
    private final GraphJSONArrayCallback mArrayCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback arrayCallback)
    {
        mToken = token;
        mObjectCallback = objectCallback;
        mArrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback)
    {
        return new GraphRequest(token, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback)
    {
        return new GraphRequest(token, null, callback);
    }

    public void setParameters(Bundle parameters)
    {
        mParameters = parameters;
    }

    public void executeAsync()
    {
        FacebookSdk.post(new Runnable()
        {
            public void run()
            {
                String error = FacebookSdk.msGraphError;
                if (error == null && (FacebookSdk.msAccount == null || mToken == null))
                {
                    error = "An active access token must be used to query information about the current user.";
                }
                GraphResponse response = new GraphResponse(error != null ? new FacebookRequestError(error) : null);
                if (mObjectCallback != null)
                {
                    mObjectCallback.onCompleted(error != null ? null : FacebookSdk.msAccount, response);
                }
                else
                {
                    mArrayCallback.onCompleted(error != null ? null : new JSONArray(FacebookSdk.msFriends), response);
                }
            }
        });
    }
}
