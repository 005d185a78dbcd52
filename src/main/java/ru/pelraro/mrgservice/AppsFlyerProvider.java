/*
 * Drives the AppsFlyer SDK entirely through reflection, configured from an AppsFlyer element whose
 * app_key attribute supplies the key. onAttach checks that the library is present, enables SDK
 * logging in debug mode, starts tracking and reports a launch. It then asks DeviceInfo for the
 * OpenUDID, which AppsFlyerCustomerIdListener forwards as the customer user id. Every action
 * returns early while the element is disabled or the platform is below API 9.
 */
package ru.pelraro.mrgservice;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Map;
import java.util.TreeMap;

class AppsFlyerProvider extends XmlConfigElement {
  private String appKey = "";
  private Context context = null;

  @Override
  String getElementName() {
    return "AppsFlyer";
  }

  @Override
  void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    if (!isEnabled()) {
      return;
    }

    logDebug("init");
    if (!ReflectionUtils.classExists("com.appsflyer.AppsFlyerLib")) {
      throw new RuntimeException("AppsFlyer is enabled in MRGService.xml but JAR-library does not included");
    }

    if (isDebug()) {
      ReflectionUtils.invokeMethod(getAppsFlyerProperties(), "set", new Class[] {String.class, boolean.class}, "shouldLog", true);
      ReflectionUtils.invokeMethod(getAppsFlyerProperties(), "set", new Class[] {String.class, int.class}, "logLevel", 5);
    }

    ReflectionUtils.invokeMethod(getAppsFlyerLib(), "startTracking", new Class[] {Application.class, String.class}, context.getApplicationContext(), appKey);
    ReflectionUtils.invokeMethod(getAppsFlyerLib(), "trackAppLaunch", new Class[] {Context.class, String.class}, context.getApplicationContext(), appKey);

    DeviceInfo.StringCallback listener = new AppsFlyerCustomerIdListener(this);
    DeviceInfo.getInstance().getOpenUdid(listener);
  }

  void trackPurchase(Context context, double revenue, String currency) {
    if (!isEnabled()) {
      return;
    }

    logDebug("sendPurchase " + revenue + " " + currency );

    // Currency and revenue go under the af_currency and af_revenue keys of an event named
    // purchase.
    Map<String, Object> eventValue = new TreeMap<String, Object>();
    eventValue.put("af_currency", currency);
    eventValue.put("af_revenue", revenue);

    ReflectionUtils.invokeMethod(getAppsFlyerLib(), "trackEvent",
        new Class[] {Context.class, String.class, Map.class},
        context, "purchase", eventValue);
  }

  void forwardInstallReceiver(Context context, Intent intent) {
    if (!isEnabled()) {
      return;
    }

    logDebug("onReceive");
    // A new receiver instance is created by reflection on every call.
    ReflectionUtils.createInstance("com.appsflyer.SingleInstallBroadcastReceiver")
        .invoke("onReceive", new Class[]{Context.class, Intent.class}, context, intent);
  }

  @Override
  protected void applyAttribute(String key, String value) {
    if (key.equals("app_key")) {
      // Without an app_key attribute the key stays an empty string and is passed to the SDK as is.
      this.appKey = value;
    }
  }

  @Override
  boolean isEnabled() {
    boolean enabledByPlatform = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD); // Android 2.3+
    return super.isEnabled() && enabledByPlatform;
  }

  /**
   * Both SDK singletons are looked up by reflection on each call rather than cached.
   */
  Object getAppsFlyerLib() {
    return ReflectionUtils.invokeStatic("com.appsflyer.AppsFlyerLib", "getInstance");
  }

  Object getAppsFlyerProperties() {
    return ReflectionUtils.invokeStatic("com.appsflyer.AppsFlyerProperties", "getInstance");
  }
}
