/*
 * Relays the three Facebook login outcomes to the activity through the FacebookHelper: success
 * without the LoginResult, errors as their message text, and cancellation.
 */
package com.briravio;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    final FacebookHelper facebookHelper;

    FacebookLoginCallback(FacebookHelper _facebookHelper)
    {
        facebookHelper = _facebookHelper;
    }

    @Override
    public void onSuccess(LoginResult loginResult)
    {
        Log.d("FacebookHelper", "onLogInSuccess");

        facebookHelper.activity.dispatchFacebookLogInSuccess();
    }

    @Override
    public void onError(FacebookException error)
    {
        Log.e("FacebookHelper", "onLogInError", error);
        // Only the message string reaches the activity, and it can be null when the exception has
        // no message.
        final String message = error.getMessage();
        facebookHelper.activity.dispatchFacebookLogInError(message);
    }

    @Override
    public void onCancel()
    {
        Log.d("FacebookHelper", "onLogInCancel");
        facebookHelper.activity.dispatchFacebookLogInCancel();
    }

}
