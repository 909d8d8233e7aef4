/*
 * Stand-in for the Facebook result callback (see FacebookSdk).
 */
package com.facebook;

public interface FacebookCallback<RESULT>
{
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
