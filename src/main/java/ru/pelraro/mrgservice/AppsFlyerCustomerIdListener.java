/*
 * Receives a string from DeviceInfo and passes it by reflection to the AppsFlyer library instance
 * as its customer user id.
 */
package ru.pelraro.mrgservice;

class AppsFlyerCustomerIdListener implements DeviceInfo.StringCallback {

    final AppsFlyerProvider appsFlyer;

    AppsFlyerCustomerIdListener(AppsFlyerProvider appsFlyer) {
      this.appsFlyer = appsFlyer;
    }

    @Override
    public void onResult(String customUserId) {
      ReflectionUtils.invokeMethod(appsFlyer.getAppsFlyerLib(), "setCustomerUserId", new Class[] {String.class}, customUserId);
    }
}
