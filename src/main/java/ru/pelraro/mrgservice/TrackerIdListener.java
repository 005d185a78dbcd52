/*
 * Receives the device-info result and copies the map's openUDID entry, as a string, into
 * MyTracker's params, but only while the host reports itself enabled.
 */
package ru.pelraro.mrgservice;

import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerParams;

/**
 * Hands the MRGS device id (the OpenUDID of the device info map) to MyTracker.
 */
final class TrackerIdListener implements DeviceInfo.ObjectCallback {
    final TrackerHost host;

    TrackerIdListener(TrackerHost host) {
        this.host = host;
    }

    @Override
    public void onResult(Object res) {
        if (res instanceof MRGSMap && host.isEnabled()) {
            Object openUdid = ((MRGSMap) res).get("openUDID");
            MyTrackerParams params = MyTracker.getTrackerParams();
            // If either value is null the call is skipped. So a non-map result, a disabled host or
            // a missing id leaves the tracker untouched.
            if (params != null && openUdid != null) {
                params.setMrgsDeviceId(openUdid.toString());
            }
        }
    }
}
