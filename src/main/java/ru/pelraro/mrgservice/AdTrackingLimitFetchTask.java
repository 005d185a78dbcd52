package ru.pelraro.mrgservice;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the limit-ad-tracking flag from Play Services. Without them the flag stays false.
 */
final class AdTrackingLimitFetchTask implements Runnable {
    final DeviceInfo device;

    AdTrackingLimitFetchTask(DeviceInfo device) {
        this.device = device;
    }

    @Override
    public void run() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(device.getContext());
            device.adTrackingLimited = info.isLimitAdTrackingEnabled();
        } catch (NoClassDefFoundError e) {
            Logger.verbose("Google Play Services not found! Could not retrieve limit ad tracking");
        } catch (Exception e) {
            Logger.verbose("Fail to retrieve limit ad tracking: " + e.getMessage());
        }
    }
}
