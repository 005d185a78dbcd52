/*
 * Looks up the device advertising ID once, caches it in the activity's advertisingId field, and
 * passes it to jsbDispatchAdvertisingId; later runs reuse the cached value.
 */
package com.briravio;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdvertisingIdRunnable implements Runnable {
    final MainActivity activity;

    AdvertisingIdRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.d("MainActivity", "jsbQueryAdvertisingId: run");

        // A non-null cached ID skips the Play services lookup entirely, so repeat runs dispatch
        // the same value.
        if (activity.advertisingId != null) {
            Log.d("MainActivity", "jsbQueryAdvertisingId: already have -> dispatching");
            activity.jsbDispatchAdvertisingId(activity.advertisingId);
            return;
        }
        try {
            // getAdvertisingIdInfo is a blocking call that the library rejects on the main thread.
            final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
            activity.advertisingId = adInfo.getId();
            Log.d("MainActivity", "jsbQueryAdvertisingId: retrieved -> dispatching");
            activity.jsbDispatchAdvertisingId(activity.advertisingId);
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
            Log.e("MainActivity", "jsbQueryAdvertisingId", e);
        }
    }
}
