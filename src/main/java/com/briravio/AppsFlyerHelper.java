/*
 * Starts the AppsFlyer SDK with a key read from an asset, then delivers install conversion data,
 * its error and the AppsFlyer UID to the activity. Requests made before initSdk are remembered:
 * deliverInstallData sets installRequested, trackAppLaunch queues the launch as Requested, and
 * initSdk replays both once the SDK is up. AppsFlyerListener writes installData and installError
 * straight into this object, so the request and the SDK result may arrive in either order.
 */
package com.briravio;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.io.IOException;

public class AppsFlyerHelper {

    final MainActivity activity;

    // state
    private boolean sdkStarted = false;
    /**
     * Set by deliverInstallData; AppsFlyerListener and initSdk read it to decide whether to push
     * results at once.
     */
    boolean installRequested = false;
    String installData = null;
    String installError = null;
    private String appsFlyerUid = null;
    private AppsFlyerConversionListener conversionListener;
    private AppLaunchState launchState = AppLaunchState.None;

    // variables
    private String appsFlyerKey;

    // c-tor
    public AppsFlyerHelper(MainActivity _activity)
    {
        activity = _activity;
    }



    private void sendLaunchEvent()
    {
        // Marked Done before tracking, so a later trackAppLaunch does not send a second launch
        // event.
        launchState = AppLaunchState.Done;
        AppsFlyerLib.getInstance().trackAppLaunch(activity.getApplicationContext(), appsFlyerKey);
    }


    //
    // interface
    //
    public void initSdk()
    {
        conversionListener = new AppsFlyerListener(this);
        sdkStarted = true;

        // get key
        try {
            // A missing or unreadable asset aborts startup with an unchecked exception.
            appsFlyerKey = AssetReader.readFirstLine("AppsFlyer.txt", activity);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to read AppsFlyer key from AppsFlyer.txt");
        }

        // init sdk
        AppsFlyerLib.getInstance().init(appsFlyerKey, conversionListener, activity.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(activity.getApplication());
        appsFlyerUid = AppsFlyerLib.getInstance().getAppsFlyerUID(activity.getApplicationContext());

        // deliver stuff if needed
        if (installRequested)
            activity.dispatchAfUid(appsFlyerUid);

        // Replays a launch that trackAppLaunch queued before the SDK was started.
        if (launchState == AppLaunchState.Requested)
            sendLaunchEvent();
    }

    public void deliverInstallData()
    {
        Log.d ("AfHelper", "queryInstallConversionData");

        installRequested = true;

        // Data wins over error: if both have arrived, only the data is dispatched.
        if (installData != null) {
            Log.d ("AfHelper", "queryInstallConversionData: data");
            activity.dispatchAfInstallConversionData(installData);
        }
        else if (installError != null) {
            Log.d ("AfHelper", "queryInstallConversionData: error");
            activity.dispatchAfInstallConversionError(installError);
        }

        // deliver other data as well
        if (appsFlyerUid != null)
        {
            activity.dispatchAfUid(appsFlyerUid);
        }
    }

    public void trackAppLaunch()
    {
        Log.d ("AfHelper", "trackAppLaunch");

        if (!sdkStarted)
        {
            // Repeated calls before initSdk still queue a single launch.
            if (launchState == AppLaunchState.None) {
                Log.d("AfHelper", "trackAppLaunch: not started -> queued");
                launchState = AppLaunchState.Requested;
            }
            return;
        }

        if (launchState == AppLaunchState.Done)
            return;

        sendLaunchEvent();
    }
}
