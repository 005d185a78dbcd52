/*
 * Keeps Firebase Performance custom traces and HTTP metrics behind integer handles, so callers can
 * refer to them with plain ints. Each start method takes the next id from its own counter and
 * stores the object in a SparseArray, and the matching stop method removes it. start() must be
 * called first. Until then the start methods return -1, and the other methods skip -1 silently and
 * log any other id.
 */
package com.briravio;

import android.util.Log;
import android.util.SparseArray;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

public class FirebasePerfHelper {
    private boolean started = false;
    /**
     * Ids begin at 1 and only increase, so -1 never collides with a real handle.
     */
    private int nextTraceId = 1;
    private SparseArray<Trace> traces = new SparseArray<>();
    private int nextHttpMetricId = 1;
    private SparseArray<HttpMetric> httpMetrics = new SparseArray<>();

    void start() {
        if (started) {
            Log.e("FirebasePerfHelper", "start: already started");
            return;
        }

        started = true;

        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
    }

    /**
     * Clears both maps but not the counters, so ids issued before a reset are afterwards logged as
     * unknown.
     */
    void reset() {
        traces.clear();
        httpMetrics.clear();
    }

    int traceStart(String name) {
        if (!started) {
            Log.e("FirebasePerfHelper", "traceStart: not started yet @name=" + name);
            return -1;
        }
        // For example, the first call returns 1 and the next returns 2; a call before start()
        // returns -1 without using up an id.
        int traceId = nextTraceId;
        ++nextTraceId;
        Trace trace = FirebasePerformance.getInstance().newTrace(name);
        // append suits SparseArray here because ids only increase, keeping keys in sorted order.
        traces.append(traceId, trace);
        return traceId;
    }

    void traceStop(int traceId) {
        if (traceId == -1) {
            // this trace has not been started -> so do not stop it
            return;
        }
        if (!started) {
            Log.e("FirebasePerfHelper", "traceStop: not started yet @id=" + traceId);
            return;
        }
        Trace trace = traces.get(traceId);
        if (trace == null) {
            Log.e("FirebasePerfHelper", "traceStop: unknown trace @id=" + traceId);
            return;
        }
        trace.stop();
        // Removing after stopping means a second stop for the same id is logged as an unknown
        // trace.
        traces.remove(traceId);
    }

    void traceIncrementMetric(int traceId, String name, int incrementBy) {
        if (traceId == -1) {
            // this trace has not been started -> so do not increment metrics on it
            return;
        }
        if (!started) {
            Log.e("FirebasePerfHelper", "traceIncrementMetric: not started yet @id=" + traceId);
            return;
        }
        Trace trace = traces.get(traceId);
        if (trace == null) {
            Log.e("FirebasePerfHelper", "traceIncrementMetric: unknown trace @id=" + traceId);
            return;
        }
        trace.incrementMetric(name, incrementBy);
    }

    int httpMetricStart(String url, String method, int requestPayloadSize) {
        if (!started) {
            Log.e("FirebasePerfHelper", "httpMetricStart: not started yet @url=" + url);
            return -1;
        }
        int httpMetricId = nextHttpMetricId;
        ++nextHttpMetricId;
        HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(url, method);
        // Payload size is recorded at creation, while response details wait for
        // httpMetricSetResponseData.
        metric.setRequestPayloadSize(requestPayloadSize);
        httpMetrics.append(httpMetricId, metric);
        return httpMetricId;
    }

    /**
     * Setting response data also stops and removes the metric, so this must be the last call for
     * that id.
     */
    void httpMetricSetResponseData(int httpMetricId, int responseCode, String responseContentType, int responseSize) {
        if (httpMetricId == -1) {
            // this metric has not been started -> so do not use it
            return;
        }
        if (!started) {
            Log.e("FirebasePerfHelper", "httpMetricSetResponseData: not started yet @id=" + httpMetricId);
            return;
        }
        HttpMetric metric = httpMetrics.get(httpMetricId);
        if (metric == null) {
            Log.e("FirebasePerfHelper", "httpMetricSetResponseData: unknown http metric @id=" + httpMetricId);
            return;
        }
        metric.setHttpResponseCode(responseCode);
        metric.setResponseContentType(responseContentType);
        metric.setResponsePayloadSize(responseSize);
        metric.stop();
        httpMetrics.remove(httpMetricId);
    }
}
