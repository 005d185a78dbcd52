package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * Flurry analytics, reached only through reflection. When the library is absent the module logs
 * it and stays off.
 */
class FlurrySdk extends XmlConfigElement {
    private static final String AGENT_CLASS = "com.flurry.android.FlurryAgent";

    private String apiKey = "";
    private boolean started = false;

    @Override
    String getElementName() {
        return "Flurry";
    }

    @Override
    void onAttach(Context context) {
        super.onAttach(context);
        if (!isEnabled()) {
            return;
        }
        if (!ReflectionUtils.classExists(AGENT_CLASS)) {
            Logger.error("Flurry is enabled in MRGService.xml but JAR-library does not included");
            return;
        }
        ReflectionUtils.invokeStaticVoid(AGENT_CLASS, "init", new Class<?>[]{Context.class, String.class}, context.getApplicationContext(), apiKey);
        started = true;
    }

    void logError(String errorId, String threadName, Throwable e) {
        if (started) {
            ReflectionUtils.invokeStaticVoid(AGENT_CLASS, "onError", new Class<?>[]{String.class, String.class, Throwable.class}, errorId, threadName, e);
        }
    }

    void onStart(Activity activity) {
        if (started) {
            ReflectionUtils.invokeStaticVoid(AGENT_CLASS, "onStartSession", new Class<?>[]{Context.class}, activity);
        }
    }

    void onStop(Activity activity) {
        if (started) {
            ReflectionUtils.invokeStaticVoid(AGENT_CLASS, "onEndSession", new Class<?>[]{Context.class}, activity);
        }
    }

    void trackPayEvent(String eventName, Map<String, String> parameters) {
        if (started) {
            ReflectionUtils.invokeStaticVoid(AGENT_CLASS, "logEvent", new Class<?>[]{String.class, Map.class}, eventName, parameters);
        }
    }

    @Override
    protected void applyAttribute(String name, String value) {
        if ("apiKey".equals(name)) {
            apiKey = value;
        }
    }
}
