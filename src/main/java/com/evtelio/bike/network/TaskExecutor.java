/*
 * Runs Runnables on one process-wide thread pool, reached through a lazily created singleton. The
 * pool, its bounded queue and its thread factory are static, so they exist once per class load
 * however often getInstance is called. execute hands work to the pool and logs any failure instead
 * of throwing it, and init empties work that is queued but not yet started.
 */
package com.evtelio.bike.network;

import com.evtelio.bike.util.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor implements Lifecycle {

    private static TaskExecutor instance;

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 20;
    private static final int KEEP_ALIVE_SECONDS = 10;

    /**
     * Holds at most 10 waiting tasks; ThreadPoolExecutor only adds threads beyond the 5 core ones,
     * up to 20, once this queue is full.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
    /**
     * With 20 threads busy and 10 tasks waiting, the oldest queued task is dropped without notice
     * to make room, so a submitted task may never run.
     */
    private static RejectedExecutionHandler rejectedHandler = new ThreadPoolExecutor.DiscardOldestPolicy();

    private TaskExecutor() {

    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public synchronized static TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    private static final ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // Threads are named AsyncTask #1, #2 and so on, counting up for as long as the class
            // is loaded.
            return new Thread(r, "AsyncTask #" + this.threadNumber.getAndIncrement());
        }
    };

    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            KEEP_ALIVE_SECONDS,
            TimeUnit.SECONDS,
            workQueue,
            threadFactory,
            rejectedHandler);

    public void execute(Runnable runnable) {
        // A full pool does not throw here because the discard policy absorbs it, but a null
        // runnable makes ThreadPoolExecutor throw NullPointerException; that is logged, and the
        // caller gets no signal.
        try {
            executor.execute(runnable);
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    @Override
    public void init() {
        // Clearing drops tasks that are queued but not yet started; tasks already running are not
        // affected.
        if (workQueue != null) {
            workQueue.clear();
        }
    }

    @Override
    public void release() {

    }
}
