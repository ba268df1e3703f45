/*
 * Moves each session's incoming events off the calling thread onto the executor, keeping their
 * order. Each event becomes a Runnable in a per-session queue held as a session attribute. fire
 * adds the event and submits the queue only if it is not already running, and the queue's run
 * drains events until empty. A session's events never run on two threads at once, while different
 * sessions can run in parallel.
 */
package com.zalrelix.comm.filter.executor;

import com.zalrelix.comm.common.FilterAdapter;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.IdleStatus;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Hands the incoming events of each session on to the filters after it in threads of the given
 * executor, one event of a session after the other in the order they came. Write and close
 * requests pass on in the caller's thread.
 */
public class ThreadPoolFilter extends FilterAdapter {
    private final Executor executor;
    /**
     * The identity hash keeps the queues of two pool filters on one session apart.
     */
    private final String queueKey = ISession.PERS_SESSION_PREFIX + ThreadPoolFilter.class.getName() + ".queue." + System.identityHashCode(this);

    public ThreadPoolFilter(Executor executor) {
        if (null == executor) {
            throw new NullPointerException("executor");
        }
        this.executor = executor;
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * Locking the session makes two threads that fire the first events at once create and store a
     * single queue.
     */
    private EventQueue queueOf(ISession session) {
        synchronized (session) {
            EventQueue q = (EventQueue) session.getAttribute(queueKey);
            if (null == q) {
                q = new EventQueue();
                session.setAttribute(queueKey, q);
            }
            return q;
        }
    }

    /**
     * Adding the event and claiming running share one lock with the empty check in run, so no
     * event is left queued without a runner. Example: A arrives with running false, so the queue
     * is submitted. B arrives while A runs and is only added. run then takes A, then B, then finds
     * nothing and clears running.
     */
    private void fire(ISession session, Runnable event) {
        EventQueue q = queueOf(session);
        boolean start;
        synchronized (q) {
            q.events.add(event);
            start = !q.running;
            q.running = true;
        }
        if (start) {
            executor.execute(q);
        }
    }

    @Override
    public void sessionCreated(final MessageSink nextFilter, final ISession session) {
        fire(session, new Runnable() {
            public void run() {
                nextFilter.sessionCreated(session);
            }
        });
    }

    @Override
    public void sessionOpened(final MessageSink nextFilter, final ISession session) {
        fire(session, new Runnable() {
            public void run() {
                nextFilter.sessionOpened(session);
            }
        });
    }

    @Override
    public void sessionClosed(final MessageSink nextFilter, final ISession session) {
        fire(session, new Runnable() {
            public void run() {
                nextFilter.sessionClosed(session);
            }
        });
    }

    @Override
    public void sessionIdle(final MessageSink nextFilter, final ISession session, final IdleStatus status) {
        fire(session, new Runnable() {
            public void run() {
                nextFilter.sessionIdle(session, status);
            }
        });
    }

    @Override
    public void exceptionCaught(final MessageSink nextFilter, final ISession session, final Throwable cause) {
        fire(session, new Runnable() {
            public void run() {
                nextFilter.exceptionCaught(session, cause);
            }
        });
    }

    @Override
    public void messageReceived(final MessageSink nextFilter, final ISession session, final Object message) {
        fire(session, new Runnable() {
            public void run() {
                nextFilter.messageReceived(session, message);
            }
        });
    }

    @Override
    public void messageSent(final MessageSink nextFilter, final ISession session, final Object message) {
        fire(session, new Runnable() {
            public void run() {
                nextFilter.messageSent(session, message);
            }
        });
    }

    /**
     * The events of one session waiting for a thread.
     */
    private static final class EventQueue implements Runnable {
        private final Queue<Runnable> events = new LinkedList<Runnable>();
        /**
         * True from the fire that submits the queue until run finds it empty; guarded by the
         * queue's lock.
         */
        private boolean running;

        public void run() {
            for (;;) {
                Runnable event;
                synchronized (this) {
                    event = events.poll();
                    if (null == event) {
                        running = false;
                        return;
                    }
                }
                // Runs outside the lock, so events can be queued while one is handled, including
                // events the handler fires itself.
                event.run();
            }
        }
    }
}
