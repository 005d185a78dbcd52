// Stand-in for the Cocos2d-x engine's downloader: the HEAD probe telling whether a host resumes downloads.
package org.cocos2dx.lib;

import com.loopj.android.http.AsyncHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

class ResumeDownloadListener extends AsyncHttpResponseHandler {
    final Cocos2dxDownloader downloader;
    final int id;
    final String host;
    final String url;
    final String path;
    final String[] headers;

    ResumeDownloadListener(Cocos2dxDownloader downloader, int id, String host, String url, String path, String[] headers) {
        this.downloader = downloader;
        this.id = id;
        this.host = host;
        this.url = url;
        this.path = path;
        this.headers = headers;
    }

    @Override
    public void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody) {
        Boolean resumable = false;
        for (Header header : responseHeaders) {
            if (header.getName().equalsIgnoreCase("Accept-Ranges")) {
                resumable = header.getValue().equals("bytes");
            }
        }
        Cocos2dxDownloader.setResumingSupport(host, resumable);
        Cocos2dxDownloader.createTask(downloader, id, url, path, headers);
    }

    @Override
    public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
        downloader.onFinish(id, statusCode, error.toString(), null);
    }

    @Override
    public void onFinish() {
        downloader.runNextTaskIfExists();
    }
}
