package com.zalrelix.eim.service.oscar.data.oscar.oscar.login;

/**
 * The connection closed before signing on ended: expected when we closed it.
 */
public final class ClosedFailure extends LoginFailure {
    private final boolean expected;

    public ClosedFailure(final boolean expected) {
        this.expected = expected;
    }

    public boolean isExpected() {
        return expected;
    }

    @Override
    public String toString() {
        return "ClosedFailure{expected=" + expected + '}';
    }
}
