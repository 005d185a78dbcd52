// Stand-in for Firebase Performance's FirebasePerformance (obfuscated name a_2): makes traces and
// HTTP metrics, which are timed and logged when stopped.
package com.google.firebase.perf;

import android.util.Log;

import com.google.firebase.perf.metrics.Trace;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    /** getInstance */
    public static a_2 b() {
        return INSTANCE;
    }

    /** setPerformanceCollectionEnabled */
    public void a(boolean enabled) {
        Log.d("FirebasePerformance", "setPerformanceCollectionEnabled " + enabled);
    }

    /** newTrace */
    public Trace a(String name) {
        return new Trace(name);
    }

    /** newHttpMetric */
    public com.google.firebase.perf.metrics.a_2 a(String url, String httpMethod) {
        return new com.google.firebase.perf.metrics.a_2(url, httpMethod);
    }
}
