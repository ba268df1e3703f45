package com.zalrelix.eim.service.oscar.data.oscar.oscar.login;

/**
 * The server closed the connection while signing on with a reason code (1: signed on
 * elsewhere).
 */
public final class KickedFailure extends LoginFailure {
    private final int reasonCode;

    public KickedFailure(final int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    @Override
    public String toString() {
        return "KickedFailure{" + reasonCode + '}';
    }
}
