package com.zalrelix.comm.socket.nio;

import com.zalrelix.comm.common.ExceptionLogger;
import com.zalrelix.comm.common.IFutureConnect;
import com.zalrelix.comm.util.NamedRunnable;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs sessions: each added session reads its channel in a thread of the executor until it
 * closes. One timer for all sessions reports their idle statuses.
 */
public class AcceptorProcessor {
    private static final long IDLE_CHECK_PERIOD_MS = 50;
    private static final Set<NioSession> liveSessions = ConcurrentHashMap.newKeySet();
    private static final ScheduledExecutorService idleTimer;

    static {
        ScheduledThreadPoolExecutor t = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r, "Comm-IdleChecker");
                th.setDaemon(true);
                return th;
            }
        });
        t.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                long now = System.currentTimeMillis();
                for (NioSession s : liveSessions) {
                    try {
                        s.checkIdle(now);
                    } catch (Throwable e) {
                        ExceptionLogger.getInstance().log(e);
                    }
                }
            }
        }, IDLE_CHECK_PERIOD_MS, IDLE_CHECK_PERIOD_MS, TimeUnit.MILLISECONDS);
        idleTimer = t;
    }

    private final String threadName;
    private final Executor executor;

    public AcceptorProcessor(String threadName, Executor executor) {
        if (null == executor) {
            throw new NullPointerException("executor");
        }
        this.threadName = threadName;
        this.executor = executor;
    }

    /**
     * Starts the session in a thread of the executor.
     */
    public void addSession(final NioSession session) {
        executor.execute(new NamedRunnable(new Runnable() {
            public void run() {
                session.run(null);
            }
        }, threadName));
    }

    /**
     * Runs the session in the calling thread, completing the future once it is open; returns when
     * the session is closed.
     */
    void runSession(NioSession session, IFutureConnect future) {
        session.run(future);
    }

    static void register(NioSession session) {
        liveSessions.add(session);
    }

    static void unregister(NioSession session) {
        liveSessions.remove(session);
    }

    /**
     * Checks the session's idle statuses now instead of at the next tick.
     */
    static void checkSoon(final NioSession session) {
        idleTimer.execute(new Runnable() {
            public void run() {
                session.checkIdle(System.currentTimeMillis());
            }
        });
    }
}
