/*
 * Stand-in for the Facebook login manager: the login screen is an activity started for result,
 * whose result signs in the account a test set, or reports a cancel or an error (see FacebookSdk).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.UUID;

public class LoginManager
{
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static final LoginManager msInstance = new LoginManager();

    public static LoginManager getInstance()
    {
        return msInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
    {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler()
        {
            public void onActivityResult(int resultCode, Intent data)
            {
                String userId = FacebookSdk.accountId();
                // Any code but RESULT_CANCELED logs in and the intent goes unread, while the SDK
                // reads the outcome from it.
                if (resultCode == Activity.RESULT_CANCELED)
                {
                    callback.onCancel();
                }
                else if (userId == null)
                {
                    callback.onError(new FacebookException("Log in attempt failed: no account"));
                }
                else
                {
                    AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId);
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
    {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN").putExtra("permissions", permissions.toArray(new String[0])), LOGIN_REQUEST_CODE);
    }

    public void logOut()
    {
        // Clears only the token; the SDK also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
