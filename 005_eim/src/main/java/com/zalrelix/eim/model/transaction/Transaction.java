package com.zalrelix.eim.model.transaction;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.event.BaseEvent;
import com.zalrelix.eim.model.event.ContactInfoEvent;
import com.zalrelix.eim.model.event.UserMessage;

import java.util.LinkedList;
import java.util.List;

/**
 * Actions that must reach the service one after the other: each removal of the user from a group
 * waits until the service reports the user removed, and the final action goes last.
 */
public final class Transaction {

    private static final class Step {
        final Action action;
        final ContactListType list;
        final UidGroup group;

        Step(Action action, ContactListType list, UidGroup group) {
            this.action = action;
            this.list = list;
            this.group = group;
        }
    }

    private final UidUser user;
    private final Action last;
    private final List<Step> steps = new LinkedList<Step>();
    private Step waiting = null;

    Transaction(UidUser user, Action last) {
        this.user = user;
        this.last = last;
    }

    /**
     * Adds a removal of the user from the group of the list; the next action waits for it.
     */
    void addRemoval(Action removal, ContactListType list, UidGroup group) {
        steps.add(new Step(removal, list, group));
    }

    UidUser getUser() {
        return user;
    }

    /**
     * The first action; without removals that is the final action and the transaction is done.
     */
    Action start() {
        return next();
    }

    /**
     * The next action once the event confirms the awaited removal, else null.
     */
    Action onEvent(BaseEvent event) {
        if (null == waiting || !(event instanceof ContactInfoEvent)) {
            return null;
        }
        final ContactInfoEvent removed = (ContactInfoEvent) event;
        if (waiting.list != removed.getUserList() || !user.equals(removed.getRemovedUid())
                || !waiting.group.equals(removed.getUserGroup())) {
            return null;
        }
        return next();
    }

    private Action next() {
        if (steps.isEmpty()) {
            waiting = null;
            return last;
        }
        waiting = steps.remove(0);
        return waiting.action;
    }

    boolean isDone() {
        return null == waiting;
    }

    /**
     * True when the action is about the user of this transaction.
     */
    boolean concerns(Action action) {
        return (action instanceof UserMessage) && user.equals(((UserMessage) action).getUser().getUid());
    }

    @Override
    public String toString() {
        return "Transaction " + user + ": " + steps.size() + " steps left, then " + last;
    }
}
