// Stand-in for Firebase Performance's HttpMetric: one HTTP call, timed from its creation (the app
// never calls start) and logged with its sizes, code and type when stopped.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class HttpMetric {
    private final String url;
    private final String httpMethod;
    private final long startMs = SystemClock.elapsedRealtime();
    private long requestPayloadSize = -1;
    private int responseCode = -1;
    private String contentType;
    private long responsePayloadSize = -1;

    public HttpMetric(String url, String httpMethod) {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    public void setRequestPayloadSize(long bytes) {
        requestPayloadSize = bytes;
    }

    public void setHttpResponseCode(int code) {
        responseCode = code;
    }

    public void setResponseContentType(String type) {
        contentType = type;
    }

    public void setResponsePayloadSize(long bytes) {
        responsePayloadSize = bytes;
    }

    /**
     * Only logs; Firebase Performance sends the stopped metric to its console.
     */
    public void stop() {
        Log.i("FirebasePerformance", "http " + httpMethod + " " + url + ": " + (SystemClock.elapsedRealtime() - startMs)
                + " ms code=" + responseCode + " type=" + contentType + " sent=" + requestPayloadSize + " received=" + responsePayloadSize);
    }
}
