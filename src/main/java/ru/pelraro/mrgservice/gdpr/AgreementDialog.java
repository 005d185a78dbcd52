/*
 * Shows an HTML agreement page in a full-window WebView dialog and reports the user's decision
 * through a ServiceApi.Callback. onCreate builds a FrameLayout that holds the WebView under a
 * centred spinner, then loads the HTML from memory. The inner WebViewClient watches each page
 * start: a URL containing the agree marker dismisses the dialog and calls onResult with whether
 * the contact marker was also present. Load errors and the back button instead dismiss the dialog
 * and call onComplete. The background colour, full-screen flag and callback are read only in
 * onCreate or later, so they must be set before show().
 */
package ru.pelraro.mrgservice.gdpr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;

import ru.pelraro.mrgservice.Logger;
import ru.pelraro.mrgservice.ServiceApi;

class AgreementDialog extends Dialog {
    /**
     * Shared immutable layout params that make the WebView fill its FrameLayout container.
     */
    private static final FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private final Activity activity;
    private final String agreementHtml;
    private int backgroundColor;
    private ServiceApi.Callback callback;
    private String connectionErrorMessage;
    /**
     * Set by dismiss() and cleared in onCreate; onLoadFailed checks it so that errors reported
     * after the dialog has gone do not call the callback a second time.
     */
    private boolean dismissed;
    private String errorMessage;
    private boolean fullScreen;
    /**
     * Volatile because the delayed runnable in setLoading reads it later, when it runs, to see
     * whether loading was turned back on in the meantime.
     */
    volatile boolean loading;
    private String okLabel;
    private boolean pageLoaded;
    ProgressBar progressBar;
    WebView webView;

    public AgreementDialog(Activity activity, String agreementHtml) {
        // The translucent no-title theme lets the container's own background colour, set in
        // onCreate, decide what shows behind the page.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.errorMessage = "Fail to load page";
        this.connectionErrorMessage = "Connection error";
        this.okLabel = "OK";
        this.pageLoaded = false;
        this.activity = activity;
        this.agreementHtml = agreementHtml;
    }

    /**
     * Reports a close without agreement, and does nothing when no callback is set; called from the
     * back button and from onLoadFailed.
     */
    final void notifyDismissed() {
        ServiceApi.Callback callback = this.callback;
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Added after the WebView, so the FrameLayout draws the spinner on top of it.
     */
    private void addProgressBar(ViewGroup container) {
        this.progressBar = new ProgressBar(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        this.progressBar.setLayoutParams(params);
        container.addView(this.progressBar);
    }

    private class AgreementWebClient extends WebViewClient {
        private AgreementWebClient() {
        }

        // The agreement page reports the user's choice through the URL it navigates to.
        private void checkAgreementBoxes(String url) {
            // These are plain substring tests on the whole URL: a URL with both markers yields
            // onResult(true), one with only the agree marker yields onResult(false), and one
            // without the agree marker changes nothing.
            boolean agreed = url.contains("checkboxAgree");
            boolean receiveMail = url.contains("checkboxContact");
            if (agreed) {
                // Dismissing first sets the dismissed flag and stops the WebView before the
                // callback runs.
                AgreementDialog.this.dismiss();
                AgreementDialog.this.notifyAgreed(receiveMail);
            }
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The choice is checked when navigation begins rather than when it finishes, so the
            // dialog closes as soon as the page moves to the marked URL.
            checkAgreementBoxes(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            AgreementDialog.this.pageLoaded = true;
            super.onPageFinished(view, url);
            // setLoading delays hiding the spinner, so the finished page becomes visible shortly
            // after this call.
            AgreementDialog.this.setLoading(false);
        }

        @Override
        public void onReceivedError(WebView webView, final int errorCode, final String description, String failingUrl) {
            // The error code and description are folded into one exception message, and
            // onLoadFailed then closes the dialog through onComplete.
            AgreementDialog.this.onLoadFailed(new IOException(description + " (" + errorCode + ")"));
        }

        // Links leading outside the agreement page are opened in an external app.
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // URLs under the agreement base path stay inside the WebView; returning false lets it
            // load them itself.
            if (url.startsWith("https://mrgs.my.com/mrgsgdpr")) {
                return false;
            }
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            try {
                AgreementDialog.this.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.logErrorMessage("MRGSGDPR no app opens " + url, e);
            }
            // Returns true even when no app handled the intent, so the WebView never navigates
            // away from the agreement.
            return true;
        }
    }

    private class ConsoleLogClient extends WebChromeClient {
        private ConsoleLogClient() {
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console output goes to the trace log with its level first, for example "ERROR -
            // message".
            Logger.trace("MRGSGDPR Console " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private void onLoadFailed(Exception cause) {
        if (this.dismissed) {
            return;
        }
        // WebView and dialog calls must run on the main thread, so the cleanup is routed there
        // whatever thread reported the error.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The error content is blanked first, and the callback fires before the dialog is
                // dismissed.
                AgreementDialog.this.webView.loadUrl("about:blank");
                AgreementDialog.this.notifyDismissed();
                AgreementDialog.this.dismiss();
            }
        });
    }

    /**
     * Runs the action at once when already on the main thread; otherwise it posts the action to
     * the main looper, where it may run after this method has returned.
     */
    private void runOnMainThread(Runnable action) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper.getThread() == Thread.currentThread()) {
            action.run();
        } else {
            new Handler(mainLooper).post(action);
        }
    }

    private void loadAgreementHtml() {
        // The base URL gives the in-memory HTML an origin under the path that
        // shouldOverrideUrlLoading keeps in place, so links within that path resolve and load
        // inside the WebView.
        this.webView.loadDataWithBaseURL("https://mrgs.my.com/mrgsgdpr/", this.agreementHtml, "text/html", "utf-8", null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void addWebView(ViewGroup container) {
        this.webView = new WebView(getContext());
        this.webView.setVerticalScrollBarEnabled(true);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setWebViewClient(new AgreementWebClient());
        this.webView.setWebChromeClient(new ConsoleLogClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        // Minimum font sizes of 1 let the page's own CSS set small text without the WebView
        // enlarging it.
        this.webView.getSettings().setMinimumFontSize(1);
        this.webView.getSettings().setMinimumLogicalFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.webView.getSettings().setSafeBrowsingEnabled(false);
        }
        this.webView.setLayoutParams(fullscreenParams);
        container.addView(this.webView);
    }

    private void notifyAgreed(boolean receiveMail) {
        ServiceApi.Callback callback = this.callback;
        if (callback != null) {
            callback.onResult(receiveMail);
        }
    }

    /**
     * Showing takes effect at once. Hiding the spinner waits 50 ms on the main looper and is
     * skipped if loading was set to true again within that window.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.webView.setVisibility(View.INVISIBLE);
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the volatile flag when the runnable runs, not the argument, so a later
                // setLoading(true) takes precedence.
                if (!AgreementDialog.this.loading) {
                    AgreementDialog.this.progressBar.setVisibility(View.INVISIBLE);
                    AgreementDialog.this.webView.setVisibility(View.VISIBLE);
                }
            }
        }, 50L);
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setCallback(ServiceApi.Callback callback) {
        this.callback = callback;
    }

    public void setFullScreen(boolean value) {
        this.fullScreen = value;
    }

    @Override
    public void dismiss() {
        // The flag is set first, so any later onLoadFailed call returns without touching the
        // callback.
        this.dismissed = true;
        this.webView.stopLoading();
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back counts as closing without agreement: the callback's onComplete runs after the
        // dialog is gone.
        dismiss();
        notifyDismissed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace("MRGSGDPRDialog Dialog onCreate");
        // Reset so that a dialog shown again after a dismissal reacts to load errors again.
        this.dismissed = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The flag is read only here, so setFullScreen takes effect only if it is called before
        // the dialog is first created.
        if (this.fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 3846 : 1798);
            }
        }
        FrameLayout containerLayout = new FrameLayout(getContext());
        containerLayout.setBackgroundColor(this.backgroundColor);
        // Order matters here: both views must exist before setLoading touches them, and the page
        // loads only after the content view is set, with the WebView kept hidden until the first
        // page finishes.
        addWebView(containerLayout);
        addProgressBar(containerLayout);
        setLoading(true);
        setContentView(containerLayout);
        loadAgreementHtml();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
