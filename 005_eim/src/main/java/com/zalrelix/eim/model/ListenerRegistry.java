package com.zalrelix.eim.model;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.EIMCollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * The basic listener registry.
 */
public class ListenerRegistry<L>
{


    /** The registered listeners. */
    private final Set<L> listeners;


    /** Just create an empty registry. */
    public ListenerRegistry () {
        // A HashSet, so listeners equal by equals/hashCode count once and notification order is
        // unspecified.
        listeners = new HashSet<L>();
    }


    /**
     * Adds a listener.
     *
     * @param listener The listener object.
     * @throws NullPointerException If <CODE>listener</CODE> is <CODE>null</CODE>.
     */
    public final void addListener(L listener) throws NullPointerException {
        if (null == listener) {
            throw new NullPointerException("listener");
        } else {
            // Every access locks the set itself, not this registry.
            synchronized (this.listeners) {
                // A duplicate add is only logged. The set stays unchanged and nothing is thrown.
                if (false == this.listeners.add(listener)) {
                    EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.GLOBAL, "Listener already exists: " + listener);
                }

            }
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener Previously registered listener.
     */
    public final void removeListener(L listener) {
        if (null == listener) {
            throw new NullPointerException("listener");
        } else {
            synchronized (this.listeners) {
                // Removing an unregistered listener is only logged, not thrown.
                if (false == this.listeners.remove(listener)) {
                    EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.GLOBAL, "Listener does not exist: " + listener);
                }

            }
        }
    }

    /** Returns an enumeration over a snapshot of the registered listeners. */
    public final Enumeration<L> getListeners() {
        synchronized (this.listeners) {
            if (0 >= this.listeners.size()) {
                return EIMCollectionUtil.emptyEnumeration();
            } else {
                // A copy taken under the lock, so callers may iterate without holding it while
                // listeners are added or removed.
                ArrayList<L> snapshot = new ArrayList<L>(this.listeners);
                return Collections.enumeration(snapshot);
            }
        }
    }

    public final boolean isEmpty() {
        synchronized (this.listeners) {
            return this.listeners.size() <= 0;
        }
    }

    public String toString() {
        synchronized (this.listeners) {
            return DbgEx.toString((String)null, this.listeners, 1);
        }
    }

    /** This is a call-back method invoked per listener on notifying. */
    public interface Notifier<L> {
        public void deliver(L listener);
    }


    /** Notifies all registered listeners; an exception from one listener is logged and does not stop the rest. */
    protected final void notifyListeners(ListenerRegistry.Notifier<L> notifier) {
        // Works on a snapshot: listeners added during delivery miss this round, and removed ones
        // are still notified.
        Enumeration < L > enumUsers = getListeners ();
        while  ((enumUsers.hasMoreElements ()))
        {
            final L user = enumUsers.nextElement ();

            try  {
                notifier.deliver (user);
            } catch (Exception ex) {
                EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.GLOBAL, "Exception in notifying listener", ex);
            }
        }
    }
}
