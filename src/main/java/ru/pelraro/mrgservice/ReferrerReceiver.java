package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the store's install-referrer broadcast. Its parameters are kept for the Tracking
 * request (MRGService.sendPendingTracking), and the intent is passed on to the tracker modules.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    private static final String PREFS_NAME = "MRGSReferrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        MRGService.setAppContext(context);
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            SharedPreferences.Editor editor = MRGService.getPreferences(PREFS_NAME).edit();
            for (String pair : decode(referrer).split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    editor.putString(pair.substring(0, split), decode(pair.substring(split + 1)));
                }
            }
            editor.commit();
        }
        forward(context, intent);
    }

    static Map<String, String> loadReferrerParams() {
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : MRGService.getPreferences(PREFS_NAME).getAll().entrySet()) {
            params.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return params;
    }

    /**
     * The marker keeps the stored parameters from being sent again.
     */
    static void markRemoved() {
        MRGService.getPreferences(PREFS_NAME).edit().putString("_mrgs_removed", "1").commit();
    }

    /**
     * Passes the vendor app's source to the tracker modules as a referrer broadcast.
     */
    static void deliverReferrer(Context context, String utmSource) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.putExtra("referrer", "utm_source=" + utmSource);
        forward(context, intent);
    }

    private static void forward(Context context, Intent intent) {
        MRGService service = MRGService.getInstance();
        service.getRevenueTracker().forwardInstallReceiver(context, intent);
        service.getConversionTracker().forwardInstallReceiver(context, intent);
        service.getMyTracker().onReceive(context, intent);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
