// Stand-in for Firebase Performance's HttpMetric (obfuscated name a_2): one HTTP call, timed from
// its creation (the app never calls start) and logged with its sizes, code and type when stopped.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class a_2 {
    private final String url;
    private final String httpMethod;
    private final long startMs = SystemClock.elapsedRealtime();
    private long requestPayloadSize = -1;
    private int responseCode = -1;
    private String contentType;
    private long responsePayloadSize = -1;

    public a_2(String url, String httpMethod) {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    /** setRequestPayloadSize */
    public void a(long bytes) {
        requestPayloadSize = bytes;
    }

    /** setHttpResponseCode */
    public void a(int code) {
        responseCode = code;
    }

    /** setResponseContentType */
    public void a(String type) {
        contentType = type;
    }

    /** setResponsePayloadSize */
    public void b(long bytes) {
        responsePayloadSize = bytes;
    }

    /** stop */
    public void a() {
        Log.i("FirebasePerformance", "http " + httpMethod + " " + url + ": " + (SystemClock.elapsedRealtime() - startMs)
                + " ms code=" + responseCode + " type=" + contentType + " sent=" + requestPayloadSize + " received=" + responsePayloadSize);
    }
}
