package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;

import ru.pelraro.mrgservice.gdpr.GdprManager;

/**
 * The GDPR agreement: shows the dialog when the saved version is older than the required one and
 * reports the user's answer to the Callback.
 */
public interface ServiceApi {

    void start(Activity activity, String appId, InputStream dialogHtmlStream, int version);

    void setListener(Callback listener);

    void setEnabled(boolean enabled);

    int getStatus(Context context);

    void setStatus(int status);

    int getCode();

    interface Callback {
        void onResult(boolean advertising);

        void onComplete();
    }

    class ServiceLocator {
        private static ServiceApi instance;

        public static synchronized ServiceApi getInstance() {
            if (instance == null) {
                instance = new GdprManager();
            }
            return instance;
        }
    }
}
