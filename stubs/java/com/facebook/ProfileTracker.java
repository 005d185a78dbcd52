// Stand-in for the Facebook SDK's ProfileTracker: tracks from construction and hears every change
// of the current profile (log-in, log-out) through the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {
    private static final List<ProfileTracker> TRACKING = new CopyOnWriteArrayList<>();

    public ProfileTracker() {
        TRACKING.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    static void broadcast(final Profile oldProfile, final Profile currentProfile) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ProfileTracker tracker : TRACKING) {
                tracker.onCurrentProfileChanged(oldProfile, currentProfile);
            }
        });
    }
}
