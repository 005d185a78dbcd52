// Stand-in for the Cocos2d-x engine's downloader: a task downloaded into a temporary file, then moved to its path.
package org.cocos2dx.lib;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import java.io.File;

class FileDownloadListener extends FileAsyncHttpResponseHandler {
    final Cocos2dxDownloader downloader;
    final int id;
    final File destFile;
    long initFileLen = 0;
    long lastBytesWritten = 0;

    FileDownloadListener(Cocos2dxDownloader downloader, int id, File temp, File dest) {
        super(temp, true);
        this.downloader = downloader;
        this.id = id;
        this.destFile = dest;
    }

    @Override
    public void onStart() {
        downloader.onStart(id);
    }

    // Taken on the request's thread before the body is written (onStart is delivered later, on the main
    // looper): the starter may empty the temporary file after creating this listener
    @Override
    public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
        initFileLen = file.length();
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        downloader.onProgress(id, bytesWritten - lastBytesWritten, initFileLen + bytesWritten, initFileLen + totalSize);
        lastBytesWritten = bytesWritten;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File response) {
        String errStr = null;
        if (destFile.isDirectory()) {
            errStr = "Dest file is directory: " + destFile;
        } else if (destFile.exists() && !destFile.delete()) {
            errStr = "Can't remove old file: " + destFile;
        } else if (!response.renameTo(destFile)) {
            errStr = "Can't rename " + response + " to " + destFile;
        }
        downloader.onFinish(id, 0, errStr, null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
        downloader.onFinish(id, statusCode, throwable.toString(), null);
    }

    @Override
    public void onFinish() {
        downloader.runNextTaskIfExists();
    }
}
