// Stand-in for the MyTracker SDK's MyTrackerParams: the tracker's parameters, kept and logged as
// they are set.
package com.my.tracker;

import android.util.Log;

public final class MyTrackerParams {
    private boolean defaultVendorAppPackage;
    private String mrgsAppId;
    private String mrgsUserId;
    private String mrgsDeviceId;
    private String customUserId;
    private boolean autotrackingPurchaseEnabled = true;

    MyTrackerParams() {
    }

    public void setDefaultVendorAppPackage() {
        defaultVendorAppPackage = true;
        Log.i(MyTracker.TAG, "setDefaultVendorAppPackage");
    }

    public void setMrgsAppId(String appId) {
        mrgsAppId = appId;
        Log.i(MyTracker.TAG, "setMrgsAppId " + appId);
    }

    public void setMrgsUserId(String userId) {
        mrgsUserId = userId;
        Log.i(MyTracker.TAG, "setMrgsUserId " + userId);
    }

    public void setMrgsDeviceId(String deviceId) {
        mrgsDeviceId = deviceId;
        Log.i(MyTracker.TAG, "setMrgsDeviceId " + deviceId);
    }

    public void setCustomUserId(String userId) {
        customUserId = userId;
        Log.i(MyTracker.TAG, "setCustomUserId " + userId);
    }

    public void setAutotrackingPurchaseEnabled(boolean enabled) {
        autotrackingPurchaseEnabled = enabled;
        Log.i(MyTracker.TAG, "setAutotrackingPurchaseEnabled " + enabled);
    }

    @Override
    public String toString() {
        return "{defaultVendorAppPackage=" + defaultVendorAppPackage + ", mrgsAppId=" + mrgsAppId + ", mrgsUserId=" + mrgsUserId
                + ", mrgsDeviceId=" + mrgsDeviceId + ", customUserId=" + customUserId + ", autotrackingPurchaseEnabled=" + autotrackingPurchaseEnabled + "}";
    }
}
