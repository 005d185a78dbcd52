// Stand-in for the Facebook SDK's FacebookSdk: its settings (logged), the SDK version, and the
// application id from the manifest's com.facebook.sdk.ApplicationId metadata.
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void setAutoInitEnabled(boolean enabled) {
        Log.d("FacebookSdk", "setAutoInitEnabled " + enabled);
    }

    public static void fullyInitialize() {
        Log.d("FacebookSdk", "fullyInitialize");
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        Log.d("FacebookSdk", "setAutoLogAppEventsEnabled " + enabled);
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        Log.d("FacebookSdk", "setAdvertiserIDCollectionEnabled " + enabled);
    }

    public static String getSdkVersion() {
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
