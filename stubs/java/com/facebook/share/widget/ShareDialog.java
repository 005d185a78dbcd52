// Stand-in for the Facebook SDK's ShareDialog: starts the share screen for a result (the link is the
// request's data); the result reaches the callback registered on the CallbackManager under the
// share request code.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.REQUEST_CODE_SHARE,
                (resultCode, data) -> CallbackManagerImpl.deliver(resultCode, data, callback, Sharer.Result::new));
    }

    /** Only links can be shared here. */
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public static void show(Activity activity, ShareLinkContent content) {
        CallbackManagerImpl.startScreen(activity, new Intent().setData(content.getContentUrl()),
                CallbackManagerImpl.REQUEST_CODE_SHARE);
    }
}
