// Stand-in for the Cocos2d-x engine's downloader: a task downloaded to memory.
package org.cocos2dx.lib;

import com.loopj.android.http.AsyncHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

class BufferDownloadListener extends AsyncHttpResponseHandler {
    final Cocos2dxDownloader downloader;
    final int id;
    long lastBytesWritten = 0;

    BufferDownloadListener(Cocos2dxDownloader downloader, int id) {
        this.downloader = downloader;
        this.id = id;
    }

    @Override
    public void onStart() {
        downloader.onStart(id);
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        downloader.onProgress(id, bytesWritten - lastBytesWritten, bytesWritten, totalSize);
        lastBytesWritten = bytesWritten;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        downloader.onFinish(id, 0, null, responseBody);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        downloader.onFinish(id, statusCode, error.toString(), null);
    }

    @Override
    public void onFinish() {
        downloader.runNextTaskIfExists();
    }
}
