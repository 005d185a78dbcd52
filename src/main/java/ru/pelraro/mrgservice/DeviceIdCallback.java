/*
 * Completes device-id generation: an empty or null id from the previous step is replaced by the
 * device's in-memory OpenUDID, or by the stored one when that field is null. The chosen value is
 * then cached under the given key and passed on to the next callback.
 */
package ru.pelraro.mrgservice;

class DeviceIdCallback implements DeviceInfo.StringCallback {
    final DeviceInfo device;
    final String deviceIdKey;
    final DeviceInfo.StringCallback callback;

    DeviceIdCallback(DeviceInfo deviceInfo, String key, DeviceInfo.StringCallback stringCallback) {
        device = deviceInfo;
        deviceIdKey = key;
        callback = stringCallback;
    }

    @Override
    public void onResult(String deviceId) {
        if (deviceId == null || deviceId.equals("")) {
            deviceId = (device.openUdid != null) ? device.openUdid : device.getStoredOpenUdid();
        }

        OpenUdidCache.saveOpenUdid(deviceIdKey, deviceId);
        Logger.verbose("generateMrgsDeviceId: " + deviceId);
        callback.onResult(deviceId);
    }
}
