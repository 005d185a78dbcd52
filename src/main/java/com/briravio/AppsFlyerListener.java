/*
 * Receives AppsFlyer conversion callbacks and stores the install outcome on the shared
 * AppsFlyerHelper. It forwards the outcome to the activity only once deliverInstallData has asked
 * for it. Open-attribution results are only logged.
 */
package com.briravio;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;

import java.util.Map;

import org.json.JSONObject;

class AppsFlyerListener implements AppsFlyerConversionListener {

    final AppsFlyerHelper helper;

    AppsFlyerListener(AppsFlyerHelper _helper)
    {
        helper = _helper;
    }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData)
    {
        Log.d ("AfHelper", "onInstallConversionDataLoaded");
        // The string map becomes a JSON object string, e.g. a map with k mapped to v gives
        // {"k":"v"}.
        JSONObject jsonObject = new JSONObject(conversionData);
        helper.installData = jsonObject.toString();

        if (helper.installRequested) {
            helper.activity.dispatchAfInstallConversionData(helper.installData);
        }
    }

    @Override
    public void onInstallConversionFailure(String errorMessage)
    {
        Log.e ("AfHelper", "onInstallConversionFailure: " + errorMessage);
        helper.installError = errorMessage;

        // An error is not sent if data already arrived, matching the data-first rule in
        // deliverInstallData.
        if (helper.installRequested && helper.installData == null) {
            helper.activity.dispatchAfInstallConversionError(helper.installError);
        }
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData)
    {
        Log.d ("AfHelper", "onAppOpenAttribution");
    }

    @Override
    public void onAttributionFailure(String errorMessage)
    {
        Log.e ("AfHelper", "onAttributionFailure: " + errorMessage);
    }
}
