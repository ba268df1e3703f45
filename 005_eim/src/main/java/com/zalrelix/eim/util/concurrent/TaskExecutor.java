package com.zalrelix.eim.util.concurrent;

import com.zalrelix.eim.model.IEIMIdentify;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared timer of the library. Every task is scheduled under the identity of its owner, so that
 * all tasks of one owner can be cancelled together.
 */
public final class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ScheduledThreadPoolExecutor executor;
    private final Map<IEIMIdentify, List<ScheduledFuture<?>>> tasks = new HashMap<IEIMIdentify, List<ScheduledFuture<?>>>();

    private TaskExecutor() {
        executor = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            public Thread newThread(Runnable r) {
                final Thread thread = new Thread(r, "EIM timer " + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the task once after the delay.
     */
    public ScheduledFuture<?> schedule(IEIMIdentify owner, Runnable task, long delay, TimeUnit unit) {
        return register(owner, executor.schedule(task, delay, unit));
    }

    /**
     * Runs the task after the initial delay and then at the fixed period, until it is cancelled.
     */
    public ScheduledFuture<?> schedule(IEIMIdentify owner, Runnable task, long initialDelay, long period, TimeUnit unit) {
        return register(owner, executor.scheduleAtFixedRate(task, initialDelay, period, unit));
    }

    /**
     * Cancels every task of the owner that has not finished.
     */
    public void cancel(IEIMIdentify owner, boolean mayInterruptIfRunning) {
        if (null == owner) {
            throw new NullPointerException("owner");
        }
        final List<ScheduledFuture<?>> futures;
        synchronized (tasks) {
            futures = tasks.remove(owner);
        }
        if (null != futures) {
            for (ScheduledFuture<?> future : futures) {
                future.cancel(mayInterruptIfRunning);
            }
            executor.purge();
        }
    }

    private ScheduledFuture<?> register(IEIMIdentify owner, ScheduledFuture<?> future) {
        if (null == owner) {
            future.cancel(false);
            throw new NullPointerException("owner");
        }
        synchronized (tasks) {
            List<ScheduledFuture<?>> futures = tasks.get(owner);
            if (null == futures) {
                futures = new LinkedList<ScheduledFuture<?>>();
                tasks.put(owner, futures);
            }
            // Finished tasks are dropped here, so the list only grows with live tasks.
            for (Iterator<ScheduledFuture<?>> it = futures.iterator(); it.hasNext();) {
                if (it.next().isDone()) {
                    it.remove();
                }
            }
            futures.add(future);
        }
        return future;
    }
}
