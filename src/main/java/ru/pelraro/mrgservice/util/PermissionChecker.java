/*
 * Reports whether a runtime permission is granted. Permissions in a small table count as granted
 * when the device API level is below their listed minimum. The app's target SDK is read once into
 * a static cache. Apps targeting above API 22 are checked with ContextCompat.checkSelfPermission,
 * and older targets with checkCallingOrSelfPermission. Any Throwable is logged and yields false.
 */
package ru.pelraro.mrgservice.util;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import ru.pelraro.mrgservice.Logger;

public class PermissionChecker {
    private final static ArrayMap<String, Integer> MIN_SDK_BY_PERMISSION;
    /**
     * Zero means not yet read; a target of 0 would be re-read on every call.
     */
    private static int cachedTargetSdk;

    static {
        MIN_SDK_BY_PERMISSION = new ArrayMap<>(5);
        MIN_SDK_BY_PERMISSION.put("android.permission.READ_EXTERNAL_STORAGE", Build.VERSION_CODES.JELLY_BEAN);
        MIN_SDK_BY_PERMISSION.put("android.permission.READ_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        MIN_SDK_BY_PERMISSION.put("android.permission.WRITE_CALL_LOG", Build.VERSION_CODES.JELLY_BEAN);
        MIN_SDK_BY_PERMISSION.put("android.permission.USE_SIP", Build.VERSION_CODES.GINGERBREAD);
        MIN_SDK_BY_PERMISSION.put("android.permission.BODY_SENSORS", Build.VERSION_CODES.KITKAT_WATCH);
    }

    public static boolean hasPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }
        // For example, BODY_SENSORS on API 19 is below its minimum of 20, so it returns true with
        // no check.
        if (!isAvailableOnSdk(permission)) {
            return true;
        }
        try {
            if (cachedTargetSdk == 0) {
                cachedTargetSdk = context.getApplicationContext().getApplicationInfo().targetSdkVersion;
            }
            if (cachedTargetSdk > Build.VERSION_CODES.LOLLIPOP_MR1) {
                return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            }
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            Logger.logErrorMessage("Exception: checkSelfPermission() called with: context = [" + context + "], permission = [" + permission + "]", e);
            return false;
        }
    }

    private static boolean isAvailableOnSdk(String permission) {
        final Integer anyMinSdk = MIN_SDK_BY_PERMISSION.get(permission);
        // A permission missing from the table counts as available on every API level.
        return anyMinSdk == null || anyMinSdk <= Build.VERSION.SDK_INT;
    }

}
