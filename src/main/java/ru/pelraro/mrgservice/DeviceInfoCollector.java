/*
 * A callback that, once DeviceInfo delivers the OpenUDID string, builds a flat MRGSMap describing
 * the device, display, locale, network and time, and passes it to the ObjectCallback given at
 * construction. Every value is read synchronously inside onResult from the manager, so the map
 * reflects the state at the moment the UDID arrives.
 */
package ru.pelraro.mrgservice;

class DeviceInfoCollector implements DeviceInfo.StringCallback {
    final DeviceInfo.ObjectCallback callback;
    final DeviceInfo manager;

    DeviceInfoCollector(DeviceInfo manager, DeviceInfo.ObjectCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onResult(String openUdid) {
        final MRGSMap parameters = new MRGSMap();
        parameters.addObject("openUDID", openUdid);
        parameters.addObject("odin1", manager.getOdin1());

        // Read from the DeviceInfo singleton, not from the manager passed in.
        parameters.addObject("udid", DeviceInfo.getInstance().getStoredOpenUdid());

        // The advertising identifier is included only once advertisingIdSet is true; otherwise the
        // key is absent rather than empty.
        if (manager.advertisingIdSet) {
            parameters.addObject("advertisingIdentifier", manager.advertisingId);
        }

        parameters.addObject("language", manager.getLanguage());
        parameters.addObject("country", manager.getCountryCode());
        parameters.addObject("systemVersion", manager.getOsVersion());
        parameters.addObject("name", manager.getDeviceModel());
        parameters.addObject("model", manager.getDeviceName());
        parameters.addObject("localizedModel", manager.getDeviceName());
        parameters.addObject("systemName", manager.getPlatform());
        parameters.addObject("macAddress", manager.getMacHash());
        parameters.addObject("macAddressWiFi", manager.getMacAddress());
        parameters.addObject("deviceSerial", manager.getSerial());
        parameters.addObject("IMEI", manager.getPhoneNumber());
        parameters.addObject("googleAccountPrimary", manager.getAccountName());

        parameters.addObject("memoryMax", manager.getFetchedValue());
        parameters.addObject("memoryUse", manager.getMemoryMb());

        parameters.addObject("screenWidth", manager.getWidth());
        parameters.addObject("screenHeight", manager.getHeight());
        parameters.addObject("applicationWidth", manager.getWidthPixels());
        parameters.addObject("applicationHeight",  manager.getHeightPixels());
        // screenScale is a constant 1, not read from the display.
        parameters.addObject("screenScale", 1);
        parameters.addObject("scaleDensity", manager.getScaledDensity());
        parameters.addObject("screenDpiX", manager.getXdpi());
        parameters.addObject("screenDpiY", manager.getYdpi());

        // The timestamp is in seconds, not milliseconds.
        parameters.addObject("currentTime", MrgUtils.currentTimeSeconds());
        parameters.addObject("timeZone", manager.getTimeZoneOffset());
        parameters.addObject("platform", manager.getPlatformName());
        parameters.addObject("reachability", manager.getNetworkType());
        parameters.addObject("carrier", manager.getCarrierName());

        // testDevice is added only when isSdkEnabled is true; otherwise the key is omitted.
        if(manager.isSdkEnabled()) {
            parameters.addObject("testDevice", 1);
        }

        // Sent as the string "1" or "0", taken from isAdTrackingLimited.
        parameters.addObject("jailbreak", manager.isAdTrackingLimited() ? "1" : "0");

        // The callback runs on the same thread that delivered the UDID.
        callback.onResult(parameters);
    }
}
