/*
 * Runs work off the calling thread in two ways. The cached pool starts a thread for each
 * concurrent task and reuses idle ones. The single-thread executor runs its tasks one at a time,
 * in the order they are submitted. Work for the main thread is posted to the main looper.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work goes to a shared pool of daemon threads; runOnMainThread posts to the main
 * looper.
 */
public class ThreadPoolManager {
    /**
     * Daemon threads, so queued or running background tasks never keep the JVM from exiting.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "MRGSThreadPool");
        thread.setDaemon(true);
        return thread;
    });

    private static final Executor singleThreadExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "MRGSSingleThread");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task) {
        pool.execute(task);
    }

    public static void runOnMainThread(Runnable task) {
        // A new Handler is built for each call. post only queues the task, so it runs after the
        // caller returns, even when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static Executor getSingleThreadExecutor() {
        return singleThreadExecutor;
    }
}
