/*
 * Carries one state change of an OSCAR session to state listeners as an immutable value: the
 * session, the state it left, the state it entered and the info explaining the change. Only
 * toString shows the old state.
 */
package com.zalrelix.eim.service.oscar.data.oscar;

/**
 * A session moved from one state to another; the info tells why it failed or ended.
 */
public final class StateEvent {
    private final OscarSession session;
    private final ConnectionState oldState;
    private final ConnectionState state;
    private final StateInfo stateInfo;

    public StateEvent(final OscarSession session, final ConnectionState oldState, final ConnectionState state, final StateInfo stateInfo) {
        this.session = session;
        this.oldState = oldState;
        this.state = state;
        // A null info becomes NormalStateInfo.INSTANCE, so getStateInfo never returns null and
        // listeners need no null check.
        this.stateInfo = null == stateInfo ? NormalStateInfo.INSTANCE : stateInfo;
    }

    public OscarSession getSession() {
        return session;
    }

    public ConnectionState getState() {
        return state;
    }

    public StateInfo getStateInfo() {
        return stateInfo;
    }

    @Override
    public String toString() {
        return "StateEvent{" + oldState + " -> " + state + ", " + stateInfo + '}';
    }
}
