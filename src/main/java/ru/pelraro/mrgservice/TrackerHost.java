/*
 * Configures and drives the MyTracker SDK from a config element named MyTracker, taking its appId
 * and forwardMetrics attributes. onAttach creates the tracker and fills its params with the app's
 * and the last logged-in user's ids. It then turns off purchase autotracking, initializes the
 * tracker, notifies the init listener and requests device info. Without an appId, nothing is
 * created. Later calls track one launch, forward campaign intents by reflection, update the user
 * id and send events or purchases, most of them gated by isEnabled.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.my.tracker.MyTracker;
import com.my.tracker.MyTrackerParams;

import java.util.Map;

import org.json.JSONObject;

import ru.pelraro.mrgservice.util.optional.Optional;

public class TrackerHost extends XmlConfigElement {
    public interface TrackerInitListener {
        void onTrackerInitialized(TrackerHost host);
    }

    private String appId;

    /**
     * forwardMetrics defaults to true. It becomes false for any attribute value other than the
     * exact string true.
     */
    private boolean forwardMetrics = true;

    private boolean initialized = false;

    private boolean launchTracked = false;

    private TrackerInitListener listener;

    @Override
    String getElementName() {
        return "MyTracker";
    }

    @Override
    void onAttach(Context context) {
        super.onAttach(context);
        if (!isEnabled()) {
            return;
        }
        if (appId != null && appId.length() > 0) {
            MyTracker.setDebugMode(isDebug());
            // createTracker takes an Application, hence the cast of the application context.
            MyTracker.createTracker(appId, (Application) context.getApplicationContext());
            MyTrackerParams params = MyTracker.getTrackerParams();
            Optional<MRGSMap> user = UserManager.getInstance().getLastLoggedInUser();
            if (null != params) {
                params.setDefaultVendorAppPackage();
                params.setMrgsAppId(ApplicationSession.getInstance().getCustomUserId());
                // The same extracted user id is set as both the MRGS user id and the custom user
                // id.
                if (user.isPresent()) {
                    Logger.verbose("MRGSMyTracker setCustomUserId: " + UserManager.getInstance().extractUserId(user.get()));
                    params.setMrgsUserId(UserManager.getInstance().extractUserId(user.get()));
                    params.setCustomUserId(UserManager.getInstance().extractUserId(user.get()));
                }
                // With autotracking off, purchases are reported through trackPurchase.
                params.setAutotrackingPurchaseEnabled(false);

            }

            MyTracker.initTracker();
            initialized = true;
            // The listener fires only after initTracker, and only if it was set before onAttach
            // runs.
            if (null != this.listener) {
                this.listener.onTrackerInitialized(this);
            }

            TrackerIdListener idListener = new TrackerIdListener(this);
            DeviceInfo.getInstance().requestDeviceInfo(idListener);
        } else {
            Logger.error("Fail to initialize MyTracker. AppId in not set!");
        }
    }

    void onResume(Activity activity) {
        if (isEnabled()) {
            trackLaunch(activity);
        }
    }

    void onPause(Activity activity) {
    }

    void onReceive(Context context, Intent intent) {
        if (isEnabled()) {
            Class<?>[] argTypes = new Class<?>[]{Context.class, Intent.class};
            // The receiver class is created and called by reflection, with a Context and an Intent
            // as arguments.
            ReflectionUtils.createInstance("com.my.tracker.campaign.CampaignReceiver")
                    .invoke("onReceive", argTypes, context, intent);
        }
    }

    public void trackLaunch(Activity activity) {
        // launchTracked makes the launch event fire once per instance, on the first resume, even
        // though onResume runs on every resume.
        if (isEnabled() && !launchTracked) {
            launchTracked = true;
            Logger.trace("MRGSMyTracker trackLaunchManually");
            MyTracker.trackLaunchManually(activity);
            if (!MyTracker.flush()) {
                Logger.debugLog("Can not flush MyTracker");
            }
        }
    }

    @Override
    protected void applyAttribute(String key, String value) {
        if ("appId".equals(key)) {
            this.appId = value;
        }
        if ("forwardMetrics".equals(key)) {
            this.forwardMetrics = value.equals("true");
        }
    }

    @Override
    boolean isEnabled() {
        // Besides the base check, the device must run API level GINGERBREAD or higher.
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        return super.isEnabled() && supported;
    }

    /**
     * registerUser and authorizeUser ignore userId and send named events with no parameters;
     * trackEvent still checks isEnabled.
     */
    void registerUser(String userId) {
        trackEvent("registerUser", null);
    }

    void authorizeUser(String userId) {
        trackEvent("authorizeUser", null);
        if (!MyTracker.flush()) {
            Logger.error("Fail to flush MyTracker");
        }
    }

    void setUserId(String userId) {
        if (isEnabled()) {
            MyTrackerParams params = MyTracker.getTrackerParams();
            if (null != params) {
                params.setMrgsUserId(userId);
                params.setCustomUserId(userId);
            }
        }
    }

    void trackPurchase(String receiptData, String originalJson, String price) {
        // All three strings must be non-empty. receiptData and originalJson must parse as JSON; a
        // parse or SDK failure is logged, not thrown.
        if (TextUtils.isEmpty(receiptData) || TextUtils.isEmpty(originalJson) || TextUtils.isEmpty(price)) {
            return;
        }

        try {
            JSONObject mapData = new JSONObject(receiptData);
            JSONObject jsonData = new JSONObject(originalJson);
            if (!MyTracker.trackPurchaseEvent(mapData, jsonData, price)) {
                Logger.error("MRGSMyTracker:trackPurchaseEvent error sending purchase event");
            }
        } catch (Throwable err) {
            Logger.logErrorMessage("MRGSMyTracker:trackPurchaseEvent Can not parse billing data", err);
        }
    }

    public void trackEvent(String name, Map<String, String> parameters) {
        if (isEnabled()) {
            MyTracker.trackEvent(name, parameters);
        }
    }

    boolean isForwardMetrics() {
        return forwardMetrics;
    }
}
