// Stand-in for Crashlytics, a Fabric kit: log lines, the user id and reported exceptions are logged;
// crash() throws, as the real one does.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    /** The kit Fabric was started with, or null before. */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public void crash() {
        throw new RuntimeException("Crashlytics: forced crash");
    }

    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "user id: " + identifier);
    }

    public static void log(String message) {
        Log.i("Crashlytics", message);
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "exception reported", throwable);
    }
}
