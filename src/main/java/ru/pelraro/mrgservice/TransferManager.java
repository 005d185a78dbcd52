/*
 * Queues outgoing API requests and sends them from one background thread. Requests enter through
 * send: metric requests are batched in fives into one multimetrics request. Every request then
 * passes through ParamsFiller, which inserts it into sendQueue. TransferLoop calls processQueue
 * every five seconds, which takes entries out and dispatches each through HttpSendTask, and
 * SendCallbackImpl re-queues failures and delivers decrypted replies to the TransferListener given
 * to start. The queue is saved encrypted on pause and after each pass while suspended, and
 * restored when the thread starts.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.util.TextUtils;

public class TransferManager {
    /**
     * While this is false, each active loop pass sends the handler a message with arg1 1000.
     */
    static boolean referrerChecked = false;
    /**
     * Time in seconds of the last PendingFlushTask posting. Because the field is an int,
     * currentTimeSeconds is narrowed when stored.
     */
    static int lastSyncTime = 0;
    /**
     * Time in seconds at the end of the last pass that had a network. A value of 0 means none yet,
     * which keeps the idle "online" request off.
     */
    private static long lastOnlineTime = 0;
    private static long startTime = 0;
    /**
     * Set once by start; later calls to start only replace the listener and the referrer flag.
     */
    private static Thread transferThread = null;
    static boolean suspended = false;
    /**
     * Time in seconds when pause was called; TransferLoop keeps processing for 15 seconds after
     * it.
     */
    static long suspendTime = 0;
    /**
     * Shared with BufferSaver, SendCallbackImpl, ParamsFiller and the loop; it is locked on the
     * list itself wherever it is read or changed.
     */
    static final List<MRGSMap> sendQueue = new ArrayList();
    /**
     * Metric requests waiting to be batched; the list is replaced by a new one each time
     * collectPendingMetrics runs.
     */
    private static List<MRGSMap> pendingMetrics = new ArrayList();
    /**
     * Created by start on the calling thread, so it uses that thread's Looper.
     */
    static Handler handler = null;
    static TransferListener listener = null;

    public interface TransferListener {
        void onFailure(MRGSMap params, String errorMessage, MRGSMap actionParams);

        void onResult(String jsonResponse, MRGSMap actionParams);
    }

    /**
     * Holds the request params, its queue entry and the callback while DeviceInfo resolves the
     * open UDID; onResult then performs the send.
     */
    static abstract class SendTaskBase implements DeviceInfo.StringCallback {
        final MRGSMap entry;
        final SendCallback listener;
        final MRGSMap request;

        SendTaskBase(MRGSMap request, MRGSMap entry, SendCallback listener) {
            this.request = request;
            this.entry = entry;
            this.listener = listener;
        }
    }

    interface SendCallback {
        void onException(MRGSMap params, Exception e);
        void onResponse(MRGSMap params, String response);
    }

    static class TransferException extends Exception {
        public TransferException(String message) {
            super(message);
        }
    }

    /**
     * Saving runs on the thread pool, so the file write may finish after this returns.
     */
    static void saveQueue() {
        ThreadPoolManager.execute(new BufferSaver());
    }

    /**
     * Validates one queue entry and sends its params through HttpSendTask. Status 3 is written
     * only to the clone, while failures report the original entry, which SendCallbackImpl
     * re-queues. An entry without a status throws a NullPointerException.
     */
    private static void dispatch(MRGSMap action, SendCallback listener) {
        MRGSMap actionCopy = (MRGSMap) action.clone();
        int status = Integer.parseInt(actionCopy.get("status").toString());
        if (status > 1) {
            Logger.verbose("status > 1");
        }
        MRGSMap fullParams = (MRGSMap) actionCopy.get("params");
        if (fullParams == null) {
            actionCopy.put("status", 3);
            listener.onException(action, new TransferException("Send object hasn't params"));
            return;
        }
        MRGSMap getParams = (MRGSMap) fullParams.get("GET");
        if (getParams == null) {
            actionCopy.put("status", 3);
            listener.onException(action, new TransferException("Send object hasn't in params GET"));
            return;
        }
        HttpSendTask sendTask = new HttpSendTask(fullParams, action, listener);
        // Without an openUDID in GET, the send happens when the lookup calls onResult; otherwise
        // the task sends at once with null.
        if (getParams.valueForKey("openUDID") == null) {
            DeviceInfo.getInstance().getOpenUdid(sendTask);
        } else {
            sendTask.onResult(null);
        }
    }

    /**
     * Synchronized so that concurrent calls create only one thread. On a test device the stored
     * referrer flag is ignored, so the referrer check runs again.
     */
    static synchronized void start(TransferListener transferListener) {
        listener = transferListener;
        boolean isReferrerChecked = MrgUtils.getBoolPref("MRGSIsRefferChecked", false);
        if (MRGService.getInstance().testDevice) {
            isReferrerChecked = false;
        }
        referrerChecked = isReferrerChecked;
        if (transferThread == null) {
            createHandler();
            transferThread = new Thread(new TransferLoop(), "MRGSTransferManagerThread");
            // Priority 1 is Thread.MIN_PRIORITY.
            transferThread.setPriority(1);
            transferThread.start();
            if (MRGService.getInstance().crashReports) {
                CrashHandlerInstaller.installHandler(transferThread);
            }
        }
    }

    public static void submitMetric(RequestBuilder builder) {
        MRGSMap request = builder.buildRequest();
        send(request);
    }

    /**
     * Returns the MD5 hex of GET, POST and the custom source joined by '&'. For example, "a=1",
     * "b=2" and source "s" hash the string "a=1&b=2&s".
     */
    static String computeHash(String getParams, String postParams) {
        Logger.verbose("GETString = " + getParams);
        Logger.verbose("--------------------------");
        Logger.verbose("POSTString = " + postParams);
        String hashString = String.format("%s&%s&%s", getParams, postParams, ApplicationSession.getInstance().getCustomSource());
        Logger.verbose("getHashString = " + hashString);
        hashString = MrgUtils.md5Hex(hashString);
        return hashString;
    }

    static void restore() {
        loadSavedQueue();
    }

    /**
     * A null or empty response goes to onFailure with a null entry. listener must already have
     * been set by start.
     */
    static void deliverResult(String jsonResponse, MRGSMap actionParams) {
        if (jsonResponse == null || jsonResponse.length() == 0) {
            listener.onFailure(null, "Load Data is null", actionParams);
        } else {
            listener.onResult(jsonResponse, actionParams);
        }
    }

    public static void send(MRGSMap action) {
        // metrics are collected and sent together once five are pending
        if (isMetricRequest(action)) {
            addPending(action);
            // For example, the first four addMetric calls return below without queueing anything,
            // and the fifth collects all five into one multimetrics request.
            if (hasEnoughPending()) {
                MRGSMap metricsAction = collectPendingMetrics();
                action = metricsAction;
            } else {
                return;
            }
        }
        sendToNetwork(action);
    }

    /**
     * With forceFirst the entry goes to the head, where the next processQueue pass takes it first.
     */
    static void insertInQueue(MRGSMap action, boolean forceFirst) {
        synchronized (sendQueue) {
            if (forceFirst) {
                sendQueue.add(0, action);
            } else {
                sendQueue.add(action);
            }
        }
    }

    /**
     * The request reaches the queue only once ParamsFiller receives the open UDID.
     */
    static void sendToNetwork(MRGSMap action) {
        ParamsFiller task = new ParamsFiller(action);
        DeviceInfo.getInstance().getOpenUdid(task);
    }

    private static boolean isMetricRequest(MRGSMap request) {
        MRGSMap params = (MRGSMap) request.get("GET");
        if (params != null) {
            String action = (String) params.get("action");
            // Only a GET action of exactly "addMetric" counts. The batched request built by
            // collectPendingMetrics has that action too, but it goes straight to sendToNetwork.
            if (!TextUtils.isEmpty(action) && action.equals("addMetric")) {
                return true;
            }
        }
        return false;
    }

    static void stop() {
        interruptThread();
    }

    private static void addPending(MRGSMap action) {
        pendingMetrics.add(action);
    }

    static void pause() {
        // Pending metrics are flushed even when fewer than five are waiting, and the queue is then
        // saved. With nothing pending the collected map is empty, and the size check skips it.
        suspended = true;
        suspendTime = MrgUtils.currentTimeSeconds();
        MRGSMap action = collectPendingMetrics();
        if (action != null && action.size() > 0) {
            sendToNetwork(action);
        }
        saveQueue();
    }

    /**
     * resume starts no pass itself; the next loop iteration, within five seconds, processes the
     * queue.
     */
    static void resume() {
        suspended = false;
        suspendTime = 0;
    }

    private static boolean hasEnoughPending() {
        return pendingMetrics != null && pendingMetrics.size() >= 5;
    }

    private static void createHandler() {
        LaunchMessageCallback callback = new LaunchMessageCallback();
        handler = new Handler(callback);
    }

    /**
     * A new pending list is swapped in before the old one is read, so metrics added meanwhile go
     * to the next batch. Each request's GET map loses its action key and becomes one element of
     * POST metrics, and requests without GET are dropped. With nothing pending the result is an
     * empty map.
     */
    static MRGSMap collectPendingMetrics() {
        List<MRGSMap> ptr = pendingMetrics;
        pendingMetrics = new ArrayList();
        MRGSMap multimetric = new MRGSMap();
        if (ptr.size() > 0) {
            MRGSMap post = new MRGSMap();
            List list = new MRGSList();
            for (MRGSMap request : ptr) {
                MRGSMap params = (MRGSMap) request.get("GET");
                if (params != null) {
                    params.remove("action");
                    list.add(params);
                }
            }
            post.addObject("metrics", list);
            MRGSMap getParams = new MRGSMap();
            getParams.put("action", "addMetric");
            getParams.put("multimetrics", 1);
            multimetric.put("GET", getParams);
            multimetric.put("POST", post);
        }
        return multimetric;
    }

    /**
     * Runs at thread start, before the loop sends anything, and puts the saved entries ahead of
     * anything queued since. A missing file, a failed decryption or unreadable data leaves the
     * queue unchanged.
     */
    private static void loadSavedQueue() {
        List<MRGSMap> list;
        byte[] buf = FileUtils.readBytes(FileUtils.getBasePath() + "sendBuf.buf");
        if (buf != null) {
            byte[] bb = MrgUtils.decryptAes(buf, StringDecoder.decode(StringDecoder.table2).getBytes());
            if (bb != null) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bb);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    list = (List) ois.readObject();
                } catch (Exception e) {
                    list = null;
                    Log.e(Logger.tag, e.getMessage(), e);
                }
                if (list != null) {
                    synchronized (sendQueue) {
                        sendQueue.addAll(0, list);
                    }
                }
            }
        }
    }

    /**
     * Drains the queue head first, one dispatch at a time, only while the network type is above
     * zero. A pass sends at most the entries queued when it began, so a failed entry waits for
     * the next pass.
     */
    static void processQueue() {
        int left;
        MRGSMap remetric;
        MRGSMap metricSend;
        ApplicationSession.getInstance().updateSessionTime();
        boolean isEmptySendQueue = false;
        synchronized (sendQueue) {
            if (sendQueue.isEmpty()) {
                isEmptySendQueue = true;
                // after three idle minutes an "online" request keeps the session alive
                if (lastOnlineTime > 0) {
                    long interval = MrgUtils.currentTimeSeconds() - lastOnlineTime;
                    if (interval > 180) {
                        MRGSMap addToQueue = new MRGSMap();
                        addToQueue.put("GET", new MRGSMap("action", "online"));
                        send(addToQueue);
                        // The online request may reach the queue later through ParamsFiller. If it
                        // has not arrived, this pass finds nothing but still resets
                        // lastOnlineTime, so the next online request comes 180 seconds later.
                        isEmptySendQueue = false;
                    }
                }
            }
        }
        if (!isEmptySendQueue) {
            // A network type of 0 or below means no connection: the entries stay queued and
            // lastOnlineTime is not updated.
            if (DeviceInfo.getInstance().getNetworkType() > 0) {
                SendCallbackImpl callback = new SendCallbackImpl();
                synchronized (sendQueue) {
                    // For example, with 3 entries queued, left counts 3, 2, 1, so at most 3
                    // dispatches happen even if failures are added back meanwhile.
                    left = sendQueue.size();
                    if (sendQueue.size() > 0) {
                        remetric = sendQueue.get(0);
                    } else {
                        remetric = null;
                    }
                    if (remetric != null) {
                        // The entry leaves the queue before dispatch; only
                        // SendCallbackImpl.onException puts it back.
                        sendQueue.remove(remetric);
                    }
                }
                for (MRGSMap metric = remetric; metric != null; metric = metricSend) {
                    dispatch(metric, callback);
                    synchronized (sendQueue) {
                        if (--left > 0 && sendQueue.size() > 0) {
                            metricSend = sendQueue.get(0);
                        } else {
                            metricSend = null;
                        }
                        if (metricSend != null) {
                            sendQueue.remove(metricSend);
                        }
                    }
                }
                lastOnlineTime = MrgUtils.currentTimeSeconds();
            } else {
                Logger.logCallSite();
                Logger.verbose("can`t send, no internet connection");
            }
        }
        if (suspended) {
            // While suspended, each pass saves the queue again, so the file keeps up with entries
            // removed or re-queued by this pass.
            saveQueue();
        }
    }

    private static void interruptThread() {
        if (transferThread != null) {
            // During the initial wait for the advertising id, an interrupt only ends one of the
            // one-second waits early. Later it cuts the five-second sleep short.
            transferThread.interrupt();
        }
    }
}
