package com.zalrelix.eim.service.oscar.core.session.protocol.service.info;

/**
 * Why a nickname could not be had: the result byte of the meta reply, or -1 when no reply came.
 */
public final class NicknameError {
    public static final int NO_REPLY = -1;

    private final int code;

    public NicknameError(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "NicknameError{" + (NO_REPLY == code ? "no reply" : "0x" + Integer.toHexString(code)) + '}';
    }
}
