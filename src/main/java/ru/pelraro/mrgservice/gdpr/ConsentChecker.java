/*
 * Sends one agreement record to the service's gdpr endpoint on a pool thread and reports success
 * to a listener on the main thread. The first map becomes the query string and the second becomes
 * the POST form fields. Success means the request ran and answered HTTP 200; everything else,
 * including having no network, reports false. Callers use the result to keep or drop a saved copy
 * of the record.
 */
package ru.pelraro.mrgservice.gdpr;

import java.net.HttpURLConnection;
import java.util.Map;

import ru.pelraro.mrgservice.ApplicationSession;
import ru.pelraro.mrgservice.DeviceInfo;
import ru.pelraro.mrgservice.HttpRequest;
import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MrgUtils;
import ru.pelraro.mrgservice.ThreadPoolManager;
import ru.pelraro.mrgservice.util.TextUtils;

public class ConsentChecker {

    final ConsentListener listener;

    interface ConsentListener {
        void onConsent(boolean consent);
    }

    ConsentChecker(ConsentListener listener) {
        this.listener = listener;
    }

    /**
     * Posts to the main thread, so the listener always runs there even though the request runs on
     * a pool thread; a null listener is skipped.
     */
    final void notifyConsent(final boolean consent) {
        ThreadPoolManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (ConsentChecker.this.listener != null) {
                    ConsentChecker.this.listener.onConsent(consent);
                }
            }
        });
    }

    void checkConsent(final MRGSMap g, final MRGSMap post) {
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                int netType = DeviceInfo.getInstance().getNetworkType();
                // A network type of zero or less is treated as offline and reported as a failure
                // without making a request.
                if (netType > 0) {
                    try {
                        String gp = g != null ? MrgUtils.buildQueryString(g, null) : "";
                        // The mrgservice.server system property can override the server base. A
                        // null query map gives an empty query string.
                        HttpRequest healthRequest = new HttpRequest(System.getProperty("mrgservice.server", "https://mrgs.my.com") + "/pub/gdpr.php?" + gp);
                        if (post != null) {
                            for (Map.Entry<Object, Object> entry : post.entrySet()) {
                                // Keys and values must be Strings; any other type throws here, is
                                // caught below and reports failure.
                                String key = (String) entry.getKey();
                                String value = (String) entry.getValue();
                                healthRequest.addPostParam(key, value);
                            }
                        }
                        String bundleName = ApplicationSession.getInstance().getBundleName();
                        if (TextUtils.isEmpty(bundleName)) {
                            bundleName = "Unknown MRGS Application";
                        }
                        healthRequest.setHeader("User-Agent", bundleName);
                        healthRequest.execute(HttpRequest.HttpMethod.POST);
                        if (healthRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            ok = true;
                        }
                    } catch (Throwable th) {
                        // Catching Throwable means any error, whether a cast or a network failure,
                        // ends in notifyConsent(false) instead of escaping the pool thread.
                        Logger.error("Failed to check user tickets in My.com support");
                    }
                }
                notifyConsent(ok);
            }
        });
    }
}
