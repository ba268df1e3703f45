package com.zalrelix.eim.util.concurrent;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of background threads that grows up to its maximum and lets idle threads end.
 */
public final class ThreadPool {
    private final ThreadPoolExecutor executor;

    private ThreadPool(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    /**
     * @param name prefix of the thread names
     * @param maxThreads the most threads that run at once; further tasks wait in order
     * @param idleSeconds how long an idle thread waits for work before it ends
     */
    public static ThreadPool create(final String name, int maxThreads, long idleSeconds) {
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreads, maxThreads, idleSeconds, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    public Thread newThread(Runnable r) {
                        final Thread thread = new Thread(r, name + ' ' + count.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(executor);
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    /**
     * Tasks already submitted still run; new ones are refused.
     */
    public void shutdown() {
        executor.shutdown();
    }
}
