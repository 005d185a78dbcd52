// Stand-in for the Facebook SDK's ShareDialog (obfuscated name h): starts the share screen for a
// result (the link is the request's data); the result reaches the callback registered on the
// CallbackManager under the share request code.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class h {
    public h(Activity activity) {
    }

    /** registerCallback */
    public void a(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.REQUEST_CODE_SHARE,
                (resultCode, data) -> CallbackManagerImpl.deliver(resultCode, data, callback, Sharer.Result::new));
    }

    /** canShow: only links can be shared here. */
    public static boolean c(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    /** show */
    public static void a(Activity activity, ShareLinkContent content) {
        CallbackManagerImpl.startScreen(activity, new Intent().setData(content.getContentUrl()),
                CallbackManagerImpl.REQUEST_CODE_SHARE);
    }
}
