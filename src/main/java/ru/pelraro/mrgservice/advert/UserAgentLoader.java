/*
 * Reads the default WebView user agent string into the owner, where trackClick sends it with click
 * requests. It creates a WebView, so it must run on the main thread. The view is destroyed right
 * after reading, and any failure is swallowed, leaving the user agent empty.
 */
package ru.pelraro.mrgservice.advert;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

class UserAgentLoader implements Runnable {

    final AdvertisingImpl owner;
    final Context context;

    UserAgentLoader(AdvertisingImpl owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            WebView webView = new WebView(context);
            // The version check is needed because this setting exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webView.getSettings().setSafeBrowsingEnabled(false);
            }
            owner.userAgent = webView.getSettings().getUserAgentString();
            webView.destroy();
        } catch (Throwable ignored) {
        }
    }
}
