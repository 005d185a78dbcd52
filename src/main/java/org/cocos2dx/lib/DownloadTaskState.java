package org.cocos2dx.lib;

class DownloadTaskState {
    b.c.a.a.q task = null;
    b.c.a.a.f_2 listener = null;
    long totalBytes = 0;
    long downloadedBytes = 0;
    long startTime = 0;
    byte[] buffer = null;

    DownloadTaskState() {
        resetState();
    }

    void resetState() {
        totalBytes = downloadedBytes = 0;
        startTime = 0;
        buffer = null;
    }
}
