// Stand-in for Firebase Performance's Trace: a named span with counters, timed from its creation
// (the app never calls start) and logged when stopped.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Trace {
    private final String name;
    private final long startMs = SystemClock.elapsedRealtime();
    private final Map<String, Long> metrics = new TreeMap<>();

    public Trace(String name) {
        this.name = name;
    }

    public void incrementMetric(String metricName, long incrementBy) {
        Long value = metrics.get(metricName);
        metrics.put(metricName, (value == null ? 0 : value) + incrementBy);
    }

    /**
     * Only logs; Firebase Performance sends the stopped trace to its console.
     */
    public void stop() {
        Log.i("FirebasePerformance", "trace " + name + ": " + (SystemClock.elapsedRealtime() - startMs) + " ms " + metrics);
    }
}
