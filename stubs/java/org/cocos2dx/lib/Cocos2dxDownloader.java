// Stand-in for the Cocos2d-x engine's Cocos2dxDownloader: downloads over the async HTTP client; the reports the
// engine's C++ side receives (nativeOnProgress, nativeOnFinish) are printed and kept in `reports`.
package org.cocos2dx.lib;

import com.loopj.android.http.AsyncHttpClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class Cocos2dxDownloader {
    /** Each report the engine's C++ side would receive: its name followed by its arguments. */
    public static final List<Object[]> reports = new ArrayList<Object[]>();

    static HashMap<String, Boolean> _resumingSupport = new HashMap<String, Boolean>();

    int _id;
    AsyncHttpClient _httpClient = new AsyncHttpClient();
    String _tempFileNameSufix;
    HashMap<Integer, DownloadTaskState> _taskMap = new HashMap<Integer, DownloadTaskState>();
    private int _countOfMaxProcessingTasks;
    private int _runningTaskCount = 0;
    private final Queue<Runnable> _taskQueue = new LinkedList<Runnable>();

    void onProgress(final int id, final long downloadBytes, final long downloadNow, final long downloadTotal) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnProgress(_id, id, downloadBytes, downloadNow, downloadTotal);
            }
        });
    }

    void onStart(int id) {
        DownloadTaskState task = _taskMap.get(id);
        if (task != null) {
            task.resetState();
        }
    }

    void onFinish(final int id, final int errCode, final String errStr, final byte[] data) {
        _taskMap.remove(id);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnFinish(_id, id, errCode, errStr, data);
            }
        });
    }

    public static void setResumingSupport(String host, Boolean support) {
        _resumingSupport.put(host, support);
    }

    public static Cocos2dxDownloader createDownloader(int id, int timeoutInSeconds, String tempFileSuffix, int maxTasks) {
        Cocos2dxDownloader downloader = new Cocos2dxDownloader();
        downloader._id = id;
        if (timeoutInSeconds > 0) {
            downloader._httpClient.setTimeout(timeoutInSeconds * 1000);
        }
        downloader._tempFileNameSufix = tempFileSuffix;
        downloader._countOfMaxProcessingTasks = maxTasks;
        return downloader;
    }

    public static void createTask(Cocos2dxDownloader downloader, int id, String url, String path, String[] header) {
        downloader.enqueueTask(new DownloadStarter(path, downloader, id, url, header));
    }

    public static void abort(final Cocos2dxDownloader downloader, final int id) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DownloadTaskState task = downloader._taskMap.remove(id);
                // A cancelled request gets no onFinish from the client: free its slot here
                if (task != null && task.task.cancel(true)) {
                    downloader.runNextTaskIfExists();
                }
            }
        });
    }

    public static void cancelAllRequests(final Cocos2dxDownloader downloader) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (DownloadTaskState task : downloader._taskMap.values()) {
                    task.task.cancel(true);
                }
                downloader._taskMap.clear();
            }
        });
    }

    synchronized void enqueueTask(Runnable task) {
        if (_runningTaskCount < _countOfMaxProcessingTasks) {
            Cocos2dxHelper.getActivity().runOnUiThread(task);
            _runningTaskCount++;
        } else {
            _taskQueue.add(task);
        }
    }

    // Called when a running task's request ends
    synchronized void runNextTaskIfExists() {
        _runningTaskCount--;
        while (_runningTaskCount < _countOfMaxProcessingTasks && !_taskQueue.isEmpty()) {
            Cocos2dxHelper.getActivity().runOnUiThread(_taskQueue.poll());
            _runningTaskCount++;
        }
    }

    void nativeOnProgress(int id, int taskId, long dl, long dlNow, long dlTotal) {
        report("nativeOnProgress", id, taskId, dl, dlNow, dlTotal);
    }

    void nativeOnFinish(int id, int taskId, int errCode, String errStr, byte[] data) {
        report("nativeOnFinish", id, taskId, errCode, errStr, data);
    }

    private static void report(Object... report) {
        Object[] shown = report.clone();
        if (shown[shown.length - 1] instanceof byte[]) {
            shown[shown.length - 1] = ((byte[]) shown[shown.length - 1]).length + " bytes";
        }
        String line = Arrays.toString(Arrays.copyOfRange(shown, 1, shown.length));
        System.out.println(shown[0] + "(" + line.substring(1, line.length() - 1) + ")");
        reports.add(report);
    }
}
