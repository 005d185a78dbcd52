package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.util.Map;

/**
 * Google Analytics, reached only through reflection. When the library is absent the module logs
 * it and stays off.
 */
public class GoogleAnalyticsSdk extends XmlConfigElement {
    private static final String ANALYTICS_CLASS = "com.google.android.gms.analytics.GoogleAnalytics";

    private String trackingId = "";
    private Context context = null;
    private Object tracker = null;

    @Override
    String getElementName() {
        return "GoogleAnalytics";
    }

    @Override
    void onAttach(Context context) {
        super.onAttach(context);
        if (!isEnabled()) {
            return;
        }
        if (!ReflectionUtils.classExists(ANALYTICS_CLASS)) {
            Logger.error("GoogleAnalytics is enabled in MRGService.xml but JAR-library does not included");
            return;
        }
        this.context = context.getApplicationContext();
        tracker = ReflectionUtils.invokeMethod(getAnalytics(), "newTracker", new Class[]{String.class}, trackingId);
    }

    void logException(Context context, String threadName, Throwable e) {
        if (tracker != null) {
            send(new ExceptionHitBuilder().description(threadName + ": " + e).fatal(true).build());
        }
    }

    /**
     * The campaign parameters are those of the URI the activity was opened with.
     */
    void trackCampaign(Activity activity) {
        if (tracker != null && activity.getIntent() != null && activity.getIntent().getData() != null) {
            ReflectionUtils.invokeMethod(tracker, "setCampaignParamsOnNextHit", new Class[]{Uri.class}, activity.getIntent().getData());
        }
    }

    void onStart(Activity activity) {
        if (tracker != null) {
            ReflectionUtils.invokeMethod(getAnalytics(), "reportActivityStart", new Class[]{Activity.class}, activity);
        }
    }

    void onStop(Activity activity) {
        if (tracker != null) {
            ReflectionUtils.invokeMethod(getAnalytics(), "reportActivityStop", new Class[]{Activity.class}, activity);
        }
    }

    /**
     * One transaction hit and one item hit; the purchase type is the affiliation and the category.
     */
    void trackPurchase(String transactionId, double amount, String currency, String type, String sku, String title) {
        if (tracker == null) {
            return;
        }
        send(new TransactionHitBuilder().transactionId(transactionId).affiliation(type).revenue(amount).tax(0).shipping(0).currencyCode(currency).build());
        send(new ItemHitBuilder().transactionId(transactionId).name(title).sku(sku).category(type).price(amount).quantity(1).currencyCode(currency).build());
    }

    private Object getAnalytics() {
        return ReflectionUtils.invokeStatic(ANALYTICS_CLASS, "getInstance", new Class<?>[]{Context.class}, context);
    }

    private void send(Map<String, String> hit) {
        ReflectionUtils.invokeMethod(tracker, "send", new Class[]{Map.class}, hit);
    }

    @Override
    protected void applyAttribute(String name, String value) {
        if ("trackingId".equals(name)) {
            trackingId = value;
        }
    }
}
