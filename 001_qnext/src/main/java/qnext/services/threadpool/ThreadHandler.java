package qnext.services.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import qnext.client.server.ClientContext;

/**
 * Runs tasks for a plug-in on up to a fixed number of threads; a thread left idle for the given
 * time ends, and a new one starts when work comes again.
 */
public class ThreadHandler {
    private final ThreadPoolExecutor executor;

    public ThreadHandler(ClientContext server, int threads, long idleMillis) {
        int poolSize = Math.max(1, threads);
        this.executor = new ThreadPoolExecutor(poolSize, poolSize, Math.max(1L, idleMillis), TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue());
        this.executor.allowCoreThreadTimeOut(true);
    }

    /** starts the threads, so the pool is running before any task is given */
    public void start() {
        executor.prestartAllCoreThreads();
    }
}
