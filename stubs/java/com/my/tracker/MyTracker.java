// Stand-in for the MyTracker SDK's MyTracker: an analytics service with no server here; every call
// is recorded in the log, and flush and trackPurchaseEvent answer true.
package com.my.tracker;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

public final class MyTracker {
    static final String TAG = "MyTracker";

    private static MyTrackerParams trackerParams;

    private MyTracker() {
    }

    public static void setDebugMode(boolean debugMode) {
        Log.i(TAG, "setDebugMode " + debugMode);
    }

    public static synchronized void createTracker(String appId, Application application) {
        Log.i(TAG, "createTracker " + appId + " " + application.getPackageName());
        trackerParams = new MyTrackerParams();
    }

    /**
     * Null until createTracker.
     */
    public static synchronized MyTrackerParams getTrackerParams() {
        return trackerParams;
    }

    /**
     * Only logs the params, which are null before createTracker; the MyTracker SDK starts tracking
     * at this call.
     */
    public static void initTracker() {
        Log.i(TAG, "initTracker " + trackerParams);
    }

    public static void trackLaunchManually(Activity activity) {
        Log.i(TAG, "trackLaunchManually " + activity.getClass().getName());
    }

    public static boolean flush() {
        Log.i(TAG, "flush");
        return true;
    }

    public static boolean trackPurchaseEvent(JSONObject skuDetails, JSONObject purchaseData, String signature) {
        Log.i(TAG, "trackPurchaseEvent " + skuDetails + " " + purchaseData + " " + signature);
        return true;
    }

    public static void trackEvent(String name, Map<String, String> eventParams) {
        Log.i(TAG, "trackEvent " + name + " " + eventParams);
    }
}
