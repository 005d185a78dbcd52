/*
 * Asks the service which country the device is in and hands the answer to a listener on the main
 * thread. The request runs on a pool thread with five-second connect and read timeouts and expects
 * a JSON object with a "country" field. Any failure, from no network to an empty or unparsable
 * body, is reported as null.
 */
package ru.pelraro.mrgservice.gdpr;

import android.text.TextUtils;

import java.net.HttpURLConnection;

import ru.pelraro.mrgservice.DeviceInfo;
import ru.pelraro.mrgservice.HttpRequest;
import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MrgsJsonConverter;
import ru.pelraro.mrgservice.ThreadPoolManager;

class CountryChecker {

    CountryListener listener;

    public interface CountryListener {
        void onCountryReceived(String country);
    }

    CountryChecker(CountryListener countryListener) {
        this.listener = countryListener;
    }

    /**
     * The code reaches the listener on the main thread; null means the country could not be
     * determined.
     */
    final void notifyCountry(final String code) {
        ThreadPoolManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (CountryChecker.this.listener != null) {
                    CountryChecker.this.listener.onCountryReceived(code);
                }
            }
        });
    }

    void fetchCountry() {
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                String code = null;
                int netType = DeviceInfo.getInstance().getNetworkType();
                // No request is made when the network type is zero or less, so the listener gets
                // null.
                if (netType > 0) {
                    HttpRequest healthRequest = new HttpRequest(System.getProperty("mrgservice.server", "https://mrgs.my.com") + "/country");
                    healthRequest.setConnectTimeout(5000);
                    healthRequest.setReadTimeout(5000);
                    try {
                        healthRequest.execute(HttpRequest.HttpMethod.GET);
                        if (healthRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            String json = healthRequest.getResponseBody();
                            if (!TextUtils.isEmpty(json)) {
                                MRGSMap g = MrgsJsonConverter.parseMap(json);
                                if (g != null) {
                                    // A missing "country" key yields null; a non-string value
                                    // throws, is caught below and also yields null.
                                    code = (String) g.get("country");
                                }
                            }
                        }
                    } catch (Throwable th) {
                        Logger.error("Fail to check user tickets in My.com support");
                    }
                }
                notifyCountry(code);
            }
        });
    }
}
