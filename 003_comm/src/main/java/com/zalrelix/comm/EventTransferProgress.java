package com.zalrelix.comm;

/**
 * One step of a data transfer: it started, moved on by some bytes, finished, was cancelled or
 * failed. Counts are in bytes; an expected count below zero means the size is not known.
 */
public class EventTransferProgress {

    public static enum State {
        Started, InProgress, Cancelling, Cancelled, Finished, Failed
    }

    private final State state;
    private final long countIter;
    private final long countTotal;
    private final long countExpected;
    private final Throwable cause;

    public EventTransferProgress(State state, long countIter, long countTotal, long countExpected) {
        this(state, countIter, countTotal, countExpected, null);
    }

    private EventTransferProgress(State state, long countIter, long countTotal, long countExpected, Throwable cause) {
        if (null == state) {
            throw new NullPointerException("state");
        }
        this.state = state;
        this.countIter = countIter;
        this.countTotal = countTotal;
        this.countExpected = countExpected;
        this.cause = cause;
    }

    /**
     * The transfer starts.
     */
    public EventTransferProgress(long countExpected) {
        this(State.Started, 0, 0, countExpected, null);
    }

    /**
     * countIter more bytes were moved, countTotal in all.
     */
    public EventTransferProgress(long countIter, long countTotal, long countExpected) {
        this(State.InProgress, countIter, countTotal, countExpected, null);
    }

    /**
     * The transfer ended: cancelled, or finished.
     */
    public EventTransferProgress(boolean cancelled, long countTotal, long countExpected) {
        this(cancelled ? State.Cancelled : State.Finished, 0, countTotal, countExpected, null);
    }

    /**
     * The transfer failed.
     */
    public EventTransferProgress(Throwable cause, long countTotal, long countExpected) {
        this(State.Failed, 0, countTotal, countExpected, cause);
    }

    public State getState() {
        return state;
    }

    public long getCountIter() {
        return countIter;
    }

    public long getCountTotal() {
        return countTotal;
    }

    public long getCountExpected() {
        return countExpected;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "Transfer " + state + ": +" + countIter + ", " + countTotal + " of " + countExpected
            + (null != cause ? ", " + cause : "");
    }
}
