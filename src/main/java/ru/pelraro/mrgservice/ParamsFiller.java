/*
 * Completes a request once the open UDID is known. It fills the GET map with session, app and
 * device fields and the POST map with identifiers, memory, network and user data. It then wraps
 * the request in a queue entry with status 1 and inserts that entry into TransferManager's send
 * queue. SENDING_PARAMS/SEND_NOW decides whether the entry goes to the head and whether the
 * transfer thread is woken at once.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;

import ru.pelraro.mrgservice.util.optional.Optional;

final class ParamsFiller implements DeviceInfo.StringCallback {
    final MRGSMap params;

    ParamsFiller(MRGSMap mRGSMap) {
        this.params = mRGSMap;
    }

    @Override
    public void onResult(String openUdid) {
        boolean sendNow;
        MRGSMap entry = new MRGSMap();
        entry.put("status", 1);
        // The request must carry a GET map; only POST is created when it is missing.
        HashMap getParams = (MRGSMap) this.params.get("GET");
        MRGSMap postParams = (MRGSMap) this.params.get("POST");
        if (postParams == null) {
            postParams = new MRGSMap();
        }
        // A missing SEND_NOW means a normal append at the tail; a non-Boolean value there throws a
        // ClassCastException.
        Object fromPath = this.params.getFromPath("SENDING_PARAMS", "SEND_NOW");
        if (fromPath != null) {
            sendNow = ((Boolean) fromPath).booleanValue();
        } else {
            sendNow = false;
        }
        Optional<String> gdprHashKey = OpenUdidCache.getGdprHashKey();
        if (gdprHashKey.isPresent()) {
            getParams.put("gdprHash", gdprHashKey.get());
        }
        getParams.put("sessionId", MrgUtils.getSessionKey());
        postParams.put("openUDID", openUdid);
        postParams.put("odin1", DeviceInfo.getInstance().getOdin1());
        postParams.put("udid", DeviceInfo.getInstance().computeDeviceId());
        getParams.put("deviceName", DeviceInfo.getInstance().getDeviceModel());
        postParams.put("localizedModel", DeviceInfo.getInstance().getDeviceModel());
        postParams.put("IMEI", DeviceInfo.getInstance().getPhoneNumber());
        getParams.put("platform", DeviceInfo.getInstance().getPlatformName());
        getParams.put("currentTime", Long.valueOf(MrgUtils.currentTimeSeconds()));
        getParams.put("libVersion", "3.8.136:11178");
        getParams.put("protocol", "1.0");
        getParams.put("appId", ApplicationSession.getInstance().getCustomUserId());
        if (DeviceInfo.getInstance().isAdvertisingIdSet()) {
            postParams.put("idfa", DeviceInfo.getInstance().getAdvertisingId());
        }
        getParams.put("appVersion", ApplicationSession.getInstance().getAppVersion());
        getParams.put("appBuild", ApplicationSession.getInstance().getAppBuild());
        getParams.put("systemVersion", DeviceInfo.getInstance().getOsVersion());
        getParams.put("country", DeviceInfo.getInstance().getCountryCode());
        getParams.put("language", DeviceInfo.getInstance().getLanguage());
        // A userId supplied by the caller is kept. Otherwise the current user supplies it, or,
        // failing that, the last logged-in user.
        if (postParams.objectForKey("userId") == null) {
            MRGSMap user = UserManager.getInstance().getCurrentUser();
            if (user == null) {
                Optional<MRGSMap> lastLoggedInUser = UserManager.getInstance().getLastLoggedInUser();
                if (lastLoggedInUser.isPresent()) {
                    user = lastLoggedInUser.get();
                }
            }
            // Only a user whose slot parses to a number above zero gets a userId. A slot of "0" or
            // a missing slot sends none, and a non-numeric slot throws a NumberFormatException.
            if (user != null && user.objectForKey("slot") != null && Integer.parseInt(user.objectForKey("slot").toString()) > 0) {
                postParams.put("userId", user.objectForKey("userId"));
            }
        }
        postParams.put("memoryMax", DeviceInfo.getInstance().getFetchedValue());
        postParams.put("memoryUse", DeviceInfo.getInstance().getMemoryMb());
        if (DeviceInfo.getInstance().isSdkEnabled()) {
            postParams.put("testDevice", 1);
        }
        postParams.put("reachability", DeviceInfo.getInstance().getNetworkType());
        String utmSource = MrgUtils.getStringPref("MRGSUtmSource", "");
        // An empty stored utm source, the default, adds no tracking field.
        if (utmSource.length() > 0) {
            postParams.put("tracking", new MRGSMap("utm_source", utmSource));
        }
        // Writing POST back matters when it was created above; GET is the same map the request
        // already held.
        this.params.put("POST", postParams);
        this.params.put("GET", getParams);
        entry.put("params", this.params);
        TransferManager.insertInQueue(entry, sendNow);
        // stop interrupts the transfer thread's sleep. The loop's catch then runs processQueue at
        // once instead of after up to five seconds.
        if (sendNow) {
            TransferManager.stop();
        }
    }
}
