package com.zalrelix.comm.util;

import java.util.concurrent.Executor;

/**
 * Executor that runs each task on a new daemon thread.
 */
public class ThreadExecutor implements Executor {
    public void execute(Runnable command) {
        Thread t = new Thread(command);
        t.setDaemon(true);
        t.start();
    }
}
