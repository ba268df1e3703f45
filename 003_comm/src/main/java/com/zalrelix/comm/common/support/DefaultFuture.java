/*
 * Serves as the future of a connect, a write or a close: the first setter called records the
 * result under the object's lock, wakes threads blocked in join, and then calls the listeners
 * outside the lock. The result is a session for a connect, a Throwable for any failure, and a
 * Boolean for a write or a close; each isX query reads it by its type. Listeners added before
 * completion run on the thread that sets the value, while those added afterwards run at once on
 * the adding thread.
 */
package com.zalrelix.comm.common.support;

import com.zalrelix.comm.common.ExceptionLogger;
import com.zalrelix.comm.common.IFutureClose;
import com.zalrelix.comm.common.IFutureConnect;
import com.zalrelix.comm.common.IFutureWrite;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.IoFutureListener;
import com.zalrelix.comm.common.RuntimeIOException;

import java.util.ArrayList;
import java.util.List;

/**
 * Future of a connect, a write or a close: it is done once a value is set, and then tells its
 * listeners.
 */
public class DefaultFuture implements IFutureConnect, IFutureWrite, IFutureClose {
    private ISession session;
    private final List<IoFutureListener> listeners = new ArrayList<IoFutureListener>(2);
    private boolean ready;
    private Object result;

    public DefaultFuture(ISession session) {
        this.session = session;
    }

    public synchronized ISession getSession() {
        // A failed result makes this throw instead of returning; any Throwable other than
        // RuntimeIOException is wrapped with its message and kept as the cause. Before completion
        // it returns the session given to the constructor.
        if (result instanceof Throwable) {
            Throwable t = (Throwable) result;
            if (t instanceof RuntimeIOException) {
                throw (RuntimeIOException) t;
            }
            throw new RuntimeIOException(t.getMessage(), t);
        }
        return session;
    }

    public synchronized void join() {
        while (!ready) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns while possibly not ready, so callers
                // must check isReady.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized boolean join(long timeoutMillis) {
        // The deadline is fixed once, so early wakeups only wait out the rest: with 100 ms and a
        // wakeup after 30 ms, the next wait is 70 ms. A zero or negative timeout returns the
        // current state at once.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!ready) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return ready;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public void addListener(IoFutureListener listener) {
        if (null == listener) {
            throw new NullPointerException("listener");
        }
        boolean now;
        synchronized (this) {
            now = ready;
            if (!now) {
                listeners.add(listener);
            }
        }
        // Called outside the lock, so a listener that calls back into this future or blocks cannot
        // hold other threads on this monitor.
        if (now) {
            notify(listener);
        }
    }

    public synchronized void removeListener(IoFutureListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sets the result once; later calls are ignored.
     */
    protected void setValue(Object value) {
        List<IoFutureListener> toCall;
        synchronized (this) {
            if (ready) {
                return;
            }
            result = value;
            ready = true;
            notifyAll();
            // Copying and clearing under the lock means each listener is called once, even if
            // addListener runs at the same moment.
            toCall = new ArrayList<IoFutureListener>(listeners);
            listeners.clear();
        }
        for (IoFutureListener l : toCall) {
            notify(l);
        }
    }

    private void notify(IoFutureListener l) {
        try {
            l.operationComplete(this);
        } catch (Throwable t) {
            ExceptionLogger.getInstance().log(t);
        }
    }

    // connect
    public synchronized boolean isConnected() {
        return ready && result instanceof ISession;
    }

    public void setSession(ISession session) {
        synchronized (this) {
            // The session field changes even if the future is already done; the recorded result
            // then stays the first one.
            this.session = session;
        }
        setValue(session);
    }

    public void setException(Throwable exception) {
        if (null == exception) {
            throw new NullPointerException("exception");
        }
        setValue(exception);
    }

    // write
    public synchronized boolean isWritten() {
        return ready && Boolean.TRUE.equals(result);
    }

    public void setWritten(boolean written) {
        setValue(Boolean.valueOf(written));
    }

    // close
    public synchronized boolean isClosed() {
        // Any result, including a failure or false, counts as closed.
        return ready;
    }

    public void setClosed() {
        setValue(Boolean.TRUE);
    }
}
