/*
 * Builds and launches one HTTP request for a download task, then either registers its state in the
 * downloader's task map or reports failure on the GL thread. An empty storage path makes a
 * buffered GET. Otherwise the URL's host chooses the route: a host with no entry in the shared
 * _resumingSupport map gets a HEAD request handled by ResumeDownloadListener, and a host with an
 * entry gets a GET into a temporary file, with a Range header when resuming is allowed and the
 * file already has data. Only a task that ends with a request handle is stored.
 */
package org.cocos2dx.lib;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * All inputs are captured at construction and read once by run.
 */
final class DownloadStarter implements Runnable {
    final Cocos2dxDownloader downloader;
    final String storagePath;
    final int taskId;
    final String url;
    /**
     * A flat name/value array: each even index holds a header name and the following odd index
     * holds its value.
     */
    final String[] headers;
    DownloadStarter(final String path, Cocos2dxDownloader downloader, final int id, final String url, final String[] headers) {
        this.storagePath = path;
        this.downloader = downloader;
        this.taskId = id;
        this.url = url;
        this.headers = headers;
    }

    @Override
    public void run() {
        // The task starts out null; a branch below sets it only if a request is created, and a
        // null task at the end means no request was started.
        DownloadTaskState taskState = new DownloadTaskState();
        // If storage path isn't set, start this task as a buffered task
        if (this.storagePath.length() == 0) {
            // A buffered task sends no custom headers and is not tied to a file.
            taskState.listener = new BufferDownloadListener(this.downloader, this.taskId);
            taskState.task = this.downloader._httpClient.get(Cocos2dxHelper.getActivity(), this.url, taskState.listener);
        }

        // Start this task as a file-downloading task
        if (this.storagePath.length() != 0) {
            // Figure out download host
            String host = null;
            try {
                // getHost returns null for a URL with no host part, and a null url throws
                // NullPointerException, which is caught the same way; either leaves host null, and
                // no request is made.
                host = new URI(this.url).getHost();
            } catch (URISyntaxException e) {
                host = null;
            } catch (NullPointerException e) {
                host = null;
            }
            if (host != null) {
                if (host.startsWith("www.")) {
                    host = host.substring(4);
                }
                // Check for additional resume support
                boolean startFresh = true;
                boolean resume = false;
                // An entry for the host means its resume capability is already recorded, so the
                // HEAD request is skipped and the stored Boolean decides whether to resume.
                if (Cocos2dxDownloader._resumingSupport.containsKey(host)) {
                    startFresh = false;
                    resume = Cocos2dxDownloader._resumingSupport.get(host);
                }

                // Collect headers
                Header[] headerArr;
                List<Header> headerList = new ArrayList<Header>();
                // For headers {"A","1","B","2","C"}, length/2 is 2, so A:1 and B:2 are added and
                // the unpaired "C" is dropped.
                for (int i = 0; i < this.headers.length / 2; i++) {
                    headerList.add(new BasicHeader(this.headers[i*2], this.headers[i*2+1]));
                }
                headerArr = headerList.toArray(new Header[headerList.size()]);

                if (startFresh) {
                    // Depending on presence of resuming support
                    taskState.listener = new ResumeDownloadListener(this.downloader, this.taskId, host,
                        this.url, this.storagePath, this.headers);
                    // The listener gets the raw headers array and the storage path, not headerArr.
                    taskState.task = this.downloader._httpClient.head(Cocos2dxHelper.getActivity(), this.url, headerArr, null, taskState.listener);
                } else {
                    // The temporary file path is the target path with the downloader's suffix
                    // appended.
                    File storeFile = new File(this.storagePath + this.downloader._tempFileNameSufix);
                    // Ensure target path for temporary file exists
                    if (storeFile.isDirectory() == false) {
                        File parent = storeFile.getParentFile();
                        // Creates missing parent directories; if the parent is not a directory and
                        // cannot be created, no task is made and the failure callback below runs.
                        if ((parent.isDirectory() || parent.mkdirs())) {
                            File destFile = new File(this.storagePath);
                            if (storeFile.isDirectory() == false) {
                                // Add file specific listener
                                taskState.listener = new FileDownloadListener(this.downloader,
                                    this.taskId, storeFile, destFile);
                                // Adjust temporary file state
                                long length = storeFile.length();
                                // Example: with 1500 bytes already in the temp file and resume
                                // true, this adds "Range: bytes=1500-", asking the server to send
                                // from offset 1500.
                                if (resume && length > 0) {
                                    headerList.add(new BasicHeader("Range", "bytes=" + length + "-"));
                                    headerArr = headerList.toArray(new Header[headerList.size()]);
                                } else if (length > 0) {
                                    // Without resume, leftover data is discarded: opening a
                                    // PrintWriter on the file truncates it to zero length before
                                    // the new download writes to it.
                                    try {
                                        PrintWriter pw = new PrintWriter(storeFile);
                                        pw.print("");
                                        pw.close();
                                    } catch (FileNotFoundException e) { /* Not existing file -> skip this step */ }
                                }
                                // Create task for files in file system
                                taskState.task = this.downloader._httpClient.get(Cocos2dxHelper.getActivity(), this.url, headerArr, null,
                                    taskState.listener);
                            }
                        } // End of target path validation
                    } // End of temporary path validation
                } // End resume/not resume if-else block
            } // End of host validation
        }

        // Run failure callback for failed task
        if (taskState.task == null) {
            final String errorMsg = "Can't create DownloadTask for " + this.url;
            // The error is posted to the GL thread instead of being raised here.
            Cocos2dxHelper.runOnGLThread(new DownloadErrorNotifier(this, errorMsg));
        } else {
            // Only tasks with a live request handle are registered under their id.
            this.downloader._taskMap.put(taskId, taskState);
        }
    }
}
