/*
 * Relays Facebook share outcomes to the activity through the FacebookHelper: success drops the
 * Sharer result, and errors pass only the exception message.
 */
package com.briravio;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;

class FacebookShareCallback implements FacebookCallback<Sharer.Result> {

    final FacebookHelper facebookHelper;

    FacebookShareCallback(FacebookHelper _facebookHelper)
    {
        facebookHelper = _facebookHelper;
    }

    @Override
    public void onSuccess(Sharer.Result result) {
        Log.d("FacebookHelper", "onShareSuccess");
        facebookHelper.activity.dispatchFacebookShareSuccess();
    }

    @Override
    public void onError(FacebookException error) {
        Log.e("FacebookHelper", "onShareCancel", error);
        // The exception itself stays here; only its message text reaches the activity.
        facebookHelper.activity.dispatchFacebookShareError(error.getMessage());
    }

    @Override
    public void onCancel() {
        Log.d("FacebookHelper", "onShareCancel");
        facebookHelper.activity.dispatchFacebookShareCancel();
    }
}
