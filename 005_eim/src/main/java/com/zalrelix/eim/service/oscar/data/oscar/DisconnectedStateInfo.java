package com.zalrelix.eim.service.oscar.data.oscar;

import java.io.Serializable;

/**
 * The session that was online ended: on purpose (we signed off), with the server's reason code
 * (1: signed on elsewhere), or with the exception that broke the connection.
 */
public final class DisconnectedStateInfo implements StateInfo {
    public static final int REASON_NONE = 0;
    public static final int REASON_SIGNED_ON_ELSEWHERE = 1;

    private final boolean onPurpose;
    private final int reasonCode;
    private final Serializable cause;

    public DisconnectedStateInfo(final boolean onPurpose, final int reasonCode, final Serializable cause) {
        this.onPurpose = onPurpose;
        this.reasonCode = reasonCode;
        this.cause = cause;
    }

    public boolean isOnPurpose() {
        return onPurpose;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    /** The exception that ended the connection, or null. */
    public Serializable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "DisconnectedStateInfo{onPurpose=" + onPurpose + ", reason=" + reasonCode + ", cause=" + cause + '}';
    }
}
