// Stand-in for the AppsFlyer SDK's AppsFlyerLib: an attribution service with no attribution server.
// The install's AppsFlyer id is made once and kept; launch events are logged; install conversion
// data comes only from a test's own deliverConversionData call, otherwise tracking reports that
// there is no attribution server.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final Handler main = new Handler(Looper.getMainLooper());
    private String devKey;
    private AppsFlyerConversionListener listener;
    private Map<String, String> conversionData;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        return this;
    }

    public synchronized void startTracking(Application application) {
        Log.i("AppsFlyer", "startTracking: devKey=" + devKey + " uid=" + getAppsFlyerUID(application));
        final AppsFlyerConversionListener to = listener;
        final Map<String, String> data = conversionData;
        if (to == null) {
            return;
        }
        main.post(() -> {
            if (data != null) {
                to.onInstallConversionDataLoaded(data);
            } else {
                to.onInstallConversionFailure("no attribution server");
            }
        });
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + (new SecureRandom().nextLong() & Long.MAX_VALUE);
            preferences.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public synchronized void trackAppLaunch(Context context, String devKey) {
        Log.i("AppsFlyer", "trackAppLaunch: devKey=" + devKey + " uid=" + getAppsFlyerUID(context));
    }

    /**
     * Test hook: the attribution of this install, as the attribution server would give it; the
     * listener hears it through the main looper.
     */
    public synchronized void deliverConversionData(final Map<String, String> data) {
        conversionData = data;
        final AppsFlyerConversionListener to = listener;
        if (to != null) {
            main.post(() -> to.onInstallConversionDataLoaded(data));
        }
    }
}
