// Stand-in for the Facebook SDK's FacebookSdk (obfuscated name B): its settings (logged), the SDK
// version, and the application id from the manifest's com.facebook.sdk.ApplicationId metadata.
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public final class B {
    private B() {
    }

    /** setAutoInitEnabled */
    public static void b(boolean enabled) {
        Log.d("FacebookSdk", "setAutoInitEnabled " + enabled);
    }

    /** fullyInitialize */
    public static void c() {
        Log.d("FacebookSdk", "fullyInitialize");
    }

    /** setAutoLogAppEventsEnabled */
    public static void c(boolean enabled) {
        Log.d("FacebookSdk", "setAutoLogAppEventsEnabled " + enabled);
    }

    /** setAdvertiserIDCollectionEnabled */
    public static void a(boolean enabled) {
        Log.d("FacebookSdk", "setAdvertiserIDCollectionEnabled " + enabled);
    }

    /** getSdkVersion */
    public static String f() {
        return "5.15.3";
    }

    /**
     * The SDK reads it at start-up, from the application its content provider is created in; the
     * current application stands for that here. Null when the manifest has none.
     */
    public static String getApplicationId() {
        Context context = ActivityThread.currentApplication();
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
