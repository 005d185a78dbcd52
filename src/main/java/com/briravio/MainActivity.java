package com.briravio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Keep;

import com.android.billingclient.api.Purchase;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Native entry point
 */
public class MainActivity extends AppActivity
{
    /**
     * Static so MyMessagingService can read it without an activity reference; true only between
     * onResume and onPause.
     */
    private static boolean visible = false;
    public  static boolean isVisible()
    {
        return visible;
    }

    /**
     * These helpers receive this during field initialisation, before onCreate has run.
     */
    private final FacebookHelper facebookManager = new FacebookHelper(this);
    final MrgsHelper analyticsManager = new MrgsHelper(this);
    final BillingClientLifecycle billingManager = new BillingClientLifecycle(this);
    private final MessagingHelper messagingHelper = new MessagingHelper(this);
    private final AppsFlyerHelper appsFlyerManager = new AppsFlyerHelper(this);

    @SuppressWarnings("FieldCanBeLocal")
    private       boolean    gdprChecked = false;
    /**
     * Unlike gdprChecked, this field is package-visible, so other classes in the package can read
     * and write it.
     */
    String advertisingId = null;

    private final FirebasePerfHelper perfMonitor = new FirebasePerfHelper();

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        // A second instance that is not the task root still runs super.onCreate but skips
        // analytics and billing setup.
        if (!this.isTaskRoot())
        {
            // Only the task root instance sets up the helpers
            return;
        }
        analyticsManager.onCreate();
        billingManager.create();
    }

    //////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// MrgsHelper /////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    protected native void jsbDispatchMrgsGdprChecked();

    @Keep
    private boolean jsbMrgsIsGdprChecked()
    {
        // Stays false until initSdks runs.
        return gdprChecked;
    }

    @Keep
    private void jsbMrgsTrackNewUser(String name)
    {
        // Returns at once; tracking happens later on the UI thread.
        runOnUiThread(new TrackNewUserTask(this, name));
    }

    @Keep
    private void jsbMrgsTrackUserLogin(String name)
    {
        runOnUiThread(new TrackUserLoginTask(this, name));
    }

    /**
     * gdprChecked turns true only after every SDK has started, so script that reacts to the
     * GDPR-checked dispatch sees jsbMrgsIsGdprChecked return true.
     */
    public void initSdks()
    {
        facebookManager.start();
        appsFlyerManager.initSdk();
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        perfMonitor.start();
        gdprChecked = true;
        // Posted after the flag is set; reversing these two lines could notify script while the
        // getter still returns false.
        runOnGLThread(new GdprCheckedTask(this));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Analytics is started and stopped after the matching super call.
        analyticsManager.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        analyticsManager.onStop();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // From here on, MyMessagingService shows incoming messages as notifications.
        visible = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // While true, MyMessagingService drops incoming messages without showing them.
        visible = true;
    }

    public void trackPurchase(Purchase purchase)
    {
        runOnGLThread(new PurchaseTrackTask(this, purchase));
    }

    //////////////////////////////////////////////////////////////////////////
    /////////////////////////////// BillingClient ///////////////////////////
    //////////////////////////////////////////////////////////////////////////

    protected native void jsbDispatchIapSkuDetailsResult(String json);

    protected native void jsbDispatchIapPurchasesUpdate();

    protected native void jsbDispatchIapPurchaseCancelled();

    protected native void jsbDispatchIapConsumeError(String err);

    protected native void jsbDispatchIapSkuDetailsError(String err);

    protected native void jsbDispatchIapPurchaseError(String err);

    /**
     * Every dispatch method only posts a task; the native call runs later on the GL thread, so the
     * caller never waits for script.
     */
    public void dispatchIapSkuDetailsResult(String json)
    {
        runOnGLThread(new IapSkuDetailsResultRunnable(this, json));
    }

    public void dispatchIapSkuDetailsError(String json)
    {
        runOnGLThread(new IapSkuDetailsErrorRunnable(this, json));
    }

    public void dispatchIapConsumeError(String err)
    {
        runOnGLThread(new IapConsumeErrorTask(this, err));
    }

    public void dispatchIapPurchaseCancelled()
    {
        runOnGLThread(new IapPurchaseCancelledRunnable(this));
    }

    public void dispatchIapPurchaseError(String err)
    {
        runOnGLThread(new IapPurchaseErrorRunnable(this, err));
    }

    public void dispatchIapPurchasesUpdate()
    {
        runOnGLThread(new IapPurchasesUpdateRunnable(this));
    }

    @SuppressWarnings("unused")
    @Keep
    private void jsbIapQuerySkuDetails(String[] skusJson)
    {
        // Arrays.asList returns a fixed-size view backed by the array; adding or removing elements
        // throws. An empty array gives an empty list.
        List<String> skus = Arrays.asList(skusJson);
        // Runs on the calling thread; nothing is posted.
        billingManager.querySkuDetails(skus);
    }

    @SuppressWarnings("unused")
    @Keep
    private void jsbIapLaunchBillingFlow(String skuJson)
    {
        // Only this billing entry is moved to the UI thread; query, consume and pending calls run
        // on the caller's thread.
        runOnUiThread(new LaunchBillingFlowTask(this, skuJson));
    }

    @SuppressWarnings("unused")
    @Keep
    private void jsbIapQueryPurchases()
    {
        billingManager.queryPurchases();
    }

    @SuppressWarnings("unused")
    @Keep
    private void jsbIapConsumePurchase(String token)
    {
        billingManager.consumePurchase(token);
    }

    @SuppressWarnings("unused")
    @Keep
    private String jsbIapGetPendingPurchases()
    {
        // Returned to native code as given by billingManager.
        return billingManager.getPendingPurchasesJson();
    }

    @SuppressWarnings("unused")
    @Keep
    private String jsbIapFormatPrice(int micros, String currency)
    {
        // micros is an int, so at most 2147483647 micros, about 2147.48 currency units; for
        // example 1990000 micros is 1.99. formatPrice takes hundredths, so micros / 10000.
        return billingManager.formatPrice(micros / 10000, currency);
    }

    //////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Facebook /////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    protected native void jsbDispatchFacebookAccessTokenChanged();

    protected native void jsbDispatchFacebookProfileChanged();

    protected native void jsbDispatchFacebookLogInError(String message);

    protected native void jsbDispatchFacebookLogInCancel();

    protected native void jsbDispatchFacebookLogInSuccess();

    protected native void jsbDispatchFacebookShareSuccess();

    protected native void jsbDispatchFacebookShareError(String message);

    protected native void jsbDispatchFacebookShareCancel();

    @Keep
    private void jsbFacebookBumpAccessToken()
    {
        facebookManager.bumpAccessToken();
    }

    @Keep
    private String jsbFacebookGetAccessToken()
    {
        return facebookManager.getAccessToken();
    }

    @Keep
    private String jsbFacebookGetApplicationId()
    {
        return facebookManager.getApplicationId();
    }

    @Keep
    private String[] jsbFacebookGetDeclinedPermissions()
    {
        return facebookManager.getDeclinedPermissions();
    }

    @Keep
    private String[] jsbFacebookGetPermissions()
    {
        return facebookManager.getPermissions();
    }

    public void dispatchFacebookAccessTokenChanged()
    {
        runOnGLThread(new AccessTokenChangedRunnable(this));
    }

    public void dispatchFacebookProfileChanged()
    {
        runOnGLThread(new ProfileChangedRunnable(this));
    }

    public void dispatchFacebookLogInError(String message)
    {
        runOnGLThread(new LogInErrorRunnable(this, message));
    }

    public void dispatchFacebookLogInCancel()
    {
        runOnGLThread(new LogInCancelRunnable(this));
    }

    public void dispatchFacebookLogInSuccess()
    {
        runOnGLThread(new FacebookLogInSuccessTask(this));
    }

    public void dispatchFacebookShareSuccess()
    {
        runOnGLThread(new ShareSuccessRunnable(this));
    }

    public void dispatchFacebookShareError(String in)
    {
        runOnGLThread(new ShareErrorRunnable(this, in));
    }

    public void dispatchFacebookShareCancel()
    {
        runOnGLThread(new ShareCancelRunnable(this));
    }

    @Keep
    private void jsbFacebookLogIn(String[] permissions)
    {
        facebookManager.logIn(permissions);
    }

    @Keep
    private void jsbFacebookLogOut()
    {
        facebookManager.logOut();
    }

    @Keep
    private void jsbFacebookShowShareDialog(String json)
    {
        facebookManager.showShareDialog(json);
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////// Advertising ////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    protected native void jsbDispatchAdvertisingId(String id);

    @Keep
    private void jsbQueryAdvertisingId()
    {
        // Only logs and posts; the advertising ID reaches native code later from the GL thread.
        Log.d("MainActivity", "jsbQueryAdvertisingId");
        runOnGLThread(new AdvertisingIdRunnable(this));
    }

    //////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Conversion Utils /////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    @Keep
    private String jsbGetCurrentTimezoneId()
    {
        // Read on every call, so a change of device zone shows up on the next call.
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    @Keep
    private int jsbGetCurrentTimezoneOffsetMs()
    {
        TimeZone tz = TimeZone.getDefault();
        // The offset at the current instant includes daylight saving; UTC+2 gives 7200000. Offsets
        // stay within 18 hours, 64800000 ms, so int holds them.
        return tz.getOffset(new Date().getTime());
    }

    //////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Messaging /////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    protected native void jsbDispatchFirebaseMessagingToken(String token);

    @Keep
    private void jsbFirebaseQueryMessagingToken()
    {
        // The token arrives asynchronously through dispatchFirebaseMessagingToken.
        messagingHelper.queryToken();
    }

    public void dispatchFirebaseMessagingToken(String token)
    {
        runOnGLThread(new FirebaseMessagingTokenTask(this, token));
    }

    //////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Browser /////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    @Keep
    private void jsbBrowseUrl(String url)
    {
        // Queued onto the UI thread; the URL goes to OpenBrowserTask as given.
        runOnUiThread(new OpenBrowserTask(this, url));
    }

    //////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Debug ///////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    @Keep
    private String jsbGetDeviceInfo()
    {
        try
        {
            // JSONObject.put drops a key whose value is null, so a missing Build field removes its
            // key rather than failing.
            JSONObject obj = new JSONObject();
            obj.put("model", Build.MODEL);
            obj.put("manufacturer", Build.MANUFACTURER);
            obj.put("device", Build.DEVICE);
            obj.put("product", Build.PRODUCT);
            obj.put("brand", Build.BRAND);
            obj.put("os", Build.VERSION.RELEASE);
            obj.put("sdk", Build.VERSION.SDK_INT);
            return obj.toString();
        }
        catch (JSONException e)
        {
            Log.e("MainActivity", "jsbGetDeviceInfo: failed to jsonize", e);
            // Callers get null instead of JSON when building fails.
            return null;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Crashlytics /////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    @Keep
    private void jsbCrashlyticsCrash()
    {
        Log.e("MainActivity", "jsbCrashlyticsCrash");
        Crashlytics.getInstance().crash();
    }

    @Keep
    private void jsbCrashlyticsSetUserId(String userId)
    {
        Crashlytics.setUserIdentifier(userId);
    }

    @Keep
    private void jsbCrashlyticsReportException(String location, String message, String stack)
    {
        Log.e("MainActivity", "jsbCrashlyticsCrash: " + message);
        Crashlytics.log("Location: " + location);
        Crashlytics.log("Message: " + message);
        Crashlytics.log("Stack:");
        // split drops trailing empty strings; an empty stack still yields one empty line, and a
        // null stack throws.
        for (String line: stack.split("\n"))
        {
            Crashlytics.log(line);
        }
        Crashlytics.logException(new Exception("Uncaught js exception: " + message));
    }

    //////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Perf ///////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    @Keep
    private void jsbFirebasePerfClearAllTracesAndHttpMetrics()
    {
        // Trace and metric ids handed out earlier should not be reused after this.
        perfMonitor.reset();
    }

    @Keep
    private int jsbFirebasePerfHttpMetricStart(String url, String method, int inputSize)
    {
        // The returned id must be passed back to jsbFirebasePerfHttpMetricStop.
        return perfMonitor.httpMetricStart(url, method, inputSize);
    }

    @Keep
    private void jsbFirebasePerfHttpMetricStop(int id, int responseCode, String contentType, int sizeBytes)
    {
        perfMonitor.httpMetricSetResponseData(id, responseCode, contentType, sizeBytes);
    }

    @Keep
    private void jsbFirebasePerfTraceIncrementMetric(int traceId, String metric, int amount)
    {
        perfMonitor.traceIncrementMetric(traceId, metric, amount);
    }

    @Keep
    private int jsbFirebasePerfTraceStart(String traceName)
    {
        // The returned id must be passed back to jsbFirebasePerfTraceStop and
        // jsbFirebasePerfTraceIncrementMetric.
        return perfMonitor.traceStart(traceName);
    }

    @Keep
    private void jsbFirebasePerfTraceStop(int id)
    {
        perfMonitor.traceStop(id);
    }

    //////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Other /////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    @Keep
    private void jsbCopyToClipboard(String text)
    {
        runOnUiThread(new CopyToClipboardTask(this, text));
    }

    @Override
    protected void onDestroy()
    {
        // Helpers are released before super.onDestroy, while the activity is still intact.
        billingManager.destroy();
        facebookManager.stopTracking();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The Facebook helper sees results first; results it handles never reach super.
        if (facebookManager.handleActivityResult(requestCode, resultCode, data))
        {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// AppsFlyer ///////////////////////////
    //////////////////////////////////////////////////////////////////////////

    protected native void jsbDispatchAfInstallConversionData(String jsonMap);

    protected native void jsbDispatchAfInstallConversionError(String message);

    protected native void jsbDispatchAfUid(String uid);

    @Keep
    private void jsbAfTrackAppLaunch()
    {
        // Runs on the calling thread; only results are posted to the GL thread.
        appsFlyerManager.trackAppLaunch();
    }

    @Keep
    private void jsbAfQueryData()
    {
        appsFlyerManager.deliverInstallData();
    }

    @SuppressWarnings("SameParameterValue")
    public void dispatchAfInstallConversionData(String message)
    {
        // Both AppsFlyer dispatches only post; native code receives message on the GL thread.
        runOnGLThread(new AfInstallConversionDataTask(this, message));
    }

    @SuppressWarnings("SameParameterValue")
    public void dispatchAfInstallConversionError(String message)
    {
        runOnGLThread(new AfInstallConversionErrorTask(this, message));
    }

    public void dispatchAfUid(String message)
    {
        runOnGLThread(new AfUidTask(this, message));
    }
}
