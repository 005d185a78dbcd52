package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * Log output of the SDK under one tag. Verbose, trace and call-site lines appear only while
 * MRGService.debug is set; errors always do.
 */
public class Logger {
    public static final String tag = "MRGService";

    public static void verbose(String message) {
        if (MRGService.debug) {
            Log.v(tag, message);
        }
    }

    public static void trace(String message) {
        if (MRGService.debug) {
            Log.d(tag, message);
        }
    }

    public static void debugLog(String message) {
        Log.d(tag, message);
    }

    public static void error(String message) {
        Log.e(tag, message);
    }

    public static void logErrorMessage(String message, Throwable e) {
        Log.e(tag, message, e);
    }

    public static void logException(Throwable e) {
        Log.e(tag, e.getMessage(), e);
    }

    /**
     * Logs the calling method as class.method(file:line).
     */
    public static void logCallSite() {
        if (MRGService.debug) {
            logSite(new Throwable().getStackTrace()[1]);
        }
    }

    public static void logCallSiteOptional(boolean enabled) {
        if (enabled && MRGService.debug) {
            logSite(new Throwable().getStackTrace()[1]);
        }
    }

    private static void logSite(StackTraceElement site) {
        Log.v(tag, site.getClassName() + "." + site.getMethodName() + "(" + site.getFileName() + ":" + site.getLineNumber() + ")");
    }
}
