// Stand-in for the Cocos2d-x engine's downloader: reports a task that could not be created.
package org.cocos2dx.lib;

class DownloadErrorNotifier implements Runnable {
    final DownloadStarter starter;
    final String msg;

    DownloadErrorNotifier(DownloadStarter starter, String msg) {
        this.starter = starter;
        this.msg = msg;
    }

    @Override
    public void run() {
        starter.downloader.nativeOnFinish(starter.downloader._id, starter.taskId, 0, msg, null);
    }
}
