package com.zalrelix.eim.model.transaction;

import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.event.BaseEvent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The transactions of one connection that wait for the service.
 */
public final class TransactionQueue {
    private final List<Transaction> pending = new LinkedList<Transaction>();

    /**
     * Starts the transaction and returns the action to send now.
     */
    public synchronized Action resolve(Transaction transaction) {
        final Action first = transaction.start();
        if (!transaction.isDone()) {
            pending.add(transaction);
        }
        return first;
    }

    /**
     * A new action about a user replaces the transactions still waiting for that user.
     */
    public synchronized void track(Action action) {
        for (Iterator<Transaction> it = pending.iterator(); it.hasNext();) {
            if (it.next().concerns(action)) {
                it.remove();
            }
        }
    }

    /**
     * The action that the event lets go next, or null when the event confirms no awaited step.
     */
    public synchronized Action find(BaseEvent event) {
        for (Iterator<Transaction> it = pending.iterator(); it.hasNext();) {
            final Transaction transaction = it.next();
            final Action next = transaction.onEvent(event);
            if (null != next) {
                if (transaction.isDone()) {
                    it.remove();
                }
                return next;
            }
        }
        return null;
    }

    public synchronized int size() {
        return pending.size();
    }

    public synchronized void clear() {
        pending.clear();
    }
}
