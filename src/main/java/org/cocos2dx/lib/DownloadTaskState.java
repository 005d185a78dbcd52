/*
 * A mutable per-task record kept in the downloader's task map, holding the request handle, its
 * listener, byte counters, start time and an optional in-memory buffer.
 */
package org.cocos2dx.lib;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

class DownloadTaskState {
    RequestHandle task = null;
    AsyncHttpResponseHandler listener = null;
    long totalBytes = 0;
    long downloadedBytes = 0;
    long startTime = 0;
    byte[] buffer = null;

    DownloadTaskState() {
        resetState();
    }

    /**
     * Clears the counters and the buffer but keeps task and listener.
     */
    void resetState() {
        totalBytes = downloadedBytes = 0;
        startTime = 0;
        buffer = null;
    }
}
