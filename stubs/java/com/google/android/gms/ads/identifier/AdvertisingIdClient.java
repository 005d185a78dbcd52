// Stand-in for Play services' AdvertisingIdClient: the device's advertising id, made once and kept
// in preferences; ad tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("adid_settings", Context.MODE_PRIVATE);
        String id = preferences.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("adid", id).apply();
        }
        return new Info(id, false);
    }
}
