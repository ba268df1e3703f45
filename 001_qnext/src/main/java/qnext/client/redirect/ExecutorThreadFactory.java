/*
 * Creates daemon threads named from the given prefix plus a running counter. For example, prefix
 * "poll" gives "poll-executor-thread-1", then "poll-executor-thread-2".
 */
package qnext.client.redirect;

import java.util.concurrent.ThreadFactory;

public class ExecutorThreadFactory implements ThreadFactory {
    private Long threadNumber = new Long(0);
    private String namePrefix;

    public ExecutorThreadFactory(final String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public synchronized Thread newThread(final Runnable runner) {
        threadNumber++;

        String name = namePrefix + "-executor-thread-" + threadNumber; 
        Thread t = new Thread(runner, name);
        t.setDaemon(true);
        return t;
    }
}
