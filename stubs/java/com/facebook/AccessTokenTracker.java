// Stand-in for the Facebook SDK's AccessTokenTracker: tracks from construction and hears every
// change of the current access token (log-in, log-out, refresh) through the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> TRACKING = new CopyOnWriteArrayList<>();

    public AccessTokenTracker() {
        TRACKING.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    static void broadcast(final AccessToken oldAccessToken, final AccessToken currentAccessToken) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AccessTokenTracker tracker : TRACKING) {
                tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
            }
        });
    }
}
