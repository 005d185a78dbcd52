// Stand-in for the Facebook SDK's CallbackManagerImpl: the SDK's screens (login, share) are started
// for a result under their request codes, and the result is routed by its request code to the
// callback registered for it.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class CallbackManagerImpl implements CallbackManager {
    public static final int REQUEST_CODE_LOGIN = 64206;
    public static final int REQUEST_CODE_SHARE = 64207;
    /** Result extra: the screen failed with this message. */
    public static final String EXTRA_ERROR = "error";

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    public void unregisterCallback(int requestCode) {
        callbacks.remove(requestCode);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }

    /** Starts the SDK's screen, com.facebook.FacebookActivity, for a result. */
    public static void startScreen(Activity activity, Intent request, int requestCode) {
        activity.startActivityForResult(request.setClassName(activity, "com.facebook.FacebookActivity"), requestCode);
    }

    /** A screen's result: an error extra -> onError, RESULT_OK -> onSuccess, anything else -> onCancel. */
    public static <RESULT> void deliver(int resultCode, Intent data, FacebookCallback<RESULT> callback, Supplier<RESULT> success) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(success.get());
        } else {
            callback.onCancel();
        }
    }
}
