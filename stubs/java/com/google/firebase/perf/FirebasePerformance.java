// Stand-in for Firebase Performance's FirebasePerformance: makes traces and HTTP metrics, which are
// timed and logged when stopped.
package com.google.firebase.perf;

import android.util.Log;

import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    /**
     * Only logs the flag; Firebase Performance actually turns collection on or off for the app.
     */
    public void setPerformanceCollectionEnabled(boolean enabled) {
        Log.d("FirebasePerformance", "setPerformanceCollectionEnabled " + enabled);
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }

    public HttpMetric newHttpMetric(String url, String httpMethod) {
        return new HttpMetric(url, httpMethod);
    }
}
