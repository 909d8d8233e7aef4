/*
 * Stand-in for Facebook's game request dialog: an activity started for result, whose result
 * sends the request to the account's friends, or reports a cancel or an error (see FacebookSdk).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;

import java.util.List;
import java.util.UUID;

public class GameRequestDialog
{
    public static final int REQUEST_CODE = 64207;

    public static class Result
    {
        private final String mRequestId;
        private final List<String> mRecipients;

        Result(String requestId, List<String> recipients)
        {
            mRequestId = requestId;
            mRecipients = recipients;
        }

        public String getRequestId()
        {
            return mRequestId;
        }

        public List<String> getRequestRecipients()
        {
            return mRecipients;
        }
    }

    private final Activity mActivity;
    private GameRequestContent mContent;

    public GameRequestDialog(Activity activity)
    {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback)
    {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler()
        {
            public void onActivityResult(int resultCode, Intent data)
            {
                // Any code but RESULT_CANCELED counts as sent; success needs a current token and
                // only the test's friends as recipients, and the request id is a random UUID
                // rather than one from Facebook.
                if (resultCode == Activity.RESULT_CANCELED)
                {
                    callback.onCancel();
                    return;
                }
                for (String id : mContent.getRecipients())
                {
                    if (AccessToken.getCurrentAccessToken() == null || !FacebookSdk.isFriend(id))
                    {
                        callback.onError(new FacebookException("Unknown recipient: " + id));
                        return;
                    }
                }
                callback.onSuccess(new Result(UUID.randomUUID().toString(), mContent.getRecipients()));
            }
        });
    }

    public void show(GameRequestContent content)
    {
        mContent = content;
        mActivity.startActivityForResult(new Intent("com.facebook.GAME_REQUEST").putExtra("message", content.getMessage()), REQUEST_CODE);
    }
}
