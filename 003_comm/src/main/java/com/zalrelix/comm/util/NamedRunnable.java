/*
 * Wraps a task so the thread running it carries the given name while it runs, then gets its old
 * name back.
 */
package com.zalrelix.comm.util;

/**
 * Runs a task with the running thread renamed for the duration.
 */
public class NamedRunnable implements Runnable {
    private final Runnable runnable;
    private final String name;

    public NamedRunnable(Runnable runnable, String name) {
        // Checking here makes a null task fail when it is wrapped, not later on whatever thread
        // runs it.
        if (null == runnable) {
            throw new NullPointerException("runnable");
        }
        this.runnable = runnable;
        this.name = name;
    }

    public void run() {
        Thread current = Thread.currentThread();
        String oldName = current.getName();
        // A null name leaves the thread's name as it is.
        if (null != name) {
            current.setName(name);
        }
        try {
            runnable.run();
        } finally {
            current.setName(oldName);
        }
    }

    public String getName() {
        return name;
    }
}
