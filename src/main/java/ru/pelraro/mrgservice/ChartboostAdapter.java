/*
 * A configuration element for the Chartboost SDK, read from MRGService.xml, that drives the SDK
 * only through reflection. applyAttribute stores appId and appSignature. onAttach records whether
 * external-storage write permission is granted and requires the SDK class to be present when
 * enabled. isEnabled combines the base flag, an API-level check and that permission.
 * startChartboost and stopChartboost replay Activity lifecycle calls in a fixed order and do
 * nothing while disabled.
 */
package ru.pelraro.mrgservice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

class ChartboostAdapter extends XmlConfigElement {

    private String appId;
    private String appSignature;
    /**
     * Defaults to true so that isEnabled is not blocked before onAttach has checked the
     * permission.
     */
    private boolean storagePermissionGranted = true;

    @Override
    String getElementName() {
        return "Chartboost";
    }

    /**
     * Calls onPause, onStop and onDestroy in that order, mirroring an Activity shutting down.
     */
    void stopChartboost(final Activity activity) {
        if (!isEnabled()) return;

        ReflectionUtils.invokeStaticVoid("com.chartboost.sdk.Chartboost", "onPause",
                new Class[]{Activity.class}, new Object[]{activity});
        ReflectionUtils.invokeStaticVoid("com.chartboost.sdk.Chartboost", "onStop",
                new Class[]{Activity.class}, new Object[]{activity});
        ReflectionUtils.invokeStaticVoid("com.chartboost.sdk.Chartboost", "onDestroy",
                new Class[]{Activity.class}, new Object[]{activity});
    }

    void startChartboost(final Activity activity) {
        if (!isEnabled()) return;

        // Initialization with the stored credentials comes before onCreate, onStart and onResume,
        // the same order an Activity goes through.
        ReflectionUtils.invokeStaticVoid("com.chartboost.sdk.Chartboost", "startWithAppId",
                new Class[]{Activity.class, String.class, String.class},
                new Object[]{activity, appId, appSignature});
        ReflectionUtils.invokeStaticVoid("com.chartboost.sdk.Chartboost", "onCreate",
                new Class[]{Activity.class}, new Object[]{activity});
        ReflectionUtils.invokeStaticVoid("com.chartboost.sdk.Chartboost", "onStart",
                new Class[]{Activity.class}, new Object[]{activity});
        ReflectionUtils.invokeStaticVoid("com.chartboost.sdk.Chartboost", "onResume",
                new Class[]{Activity.class}, new Object[]{activity});
    }

    @Override
    void onAttach(Context context) {
        super.onAttach(context);

        // Must be set before isEnabled is called below, because isEnabled reads this field.
        storagePermissionGranted = hasStoragePermission(context);

        if (isEnabled()) {
            // A missing SDK class while Chartboost is enabled fails hard with a RuntimeException
            // rather than a log entry.
            if (!ReflectionUtils.classExists("com.chartboost.sdk.Chartboost")) {
                throw new RuntimeException("Chartboost is enabled in MRGService.xml but JAR-library does not included");
            }

            if (!storagePermissionGranted) {
                Logger.error("Chartboost is enabled in MRGService.xml but android.permission.WRITE_EXTERNAL_STORAGE not set");
            }
        }
    }

    @Override
    protected void applyAttribute(String name, String value) {
        // Attribute names other than these two are ignored.
        if ("appId".equals(name)) {
            appId = value;
        } else if ("appSignature".equals(name)) {
            appSignature = value;
        }
    }

    boolean hasStoragePermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    boolean isEnabled() {
        // Requires API level 9 (GINGERBREAD) or newer.
        final boolean isValidVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        return super.isEnabled() && isValidVersion && storagePermissionGranted;
    }
}
