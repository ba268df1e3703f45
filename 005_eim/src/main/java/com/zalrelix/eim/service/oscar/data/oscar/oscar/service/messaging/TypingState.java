package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

/**
 * The typing notification of a conversation (SNAC 0x04/0x14), with the code it carries.
 */
public enum TypingState {
    NO_TEXT(0x0000),
    PAUSED(0x0001),
    TYPING(0x0002),
    WINDOW_CLOSED(0x000F);

    private final int code;

    private TypingState(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The state of a code, or null for a code no state has. */
    public static TypingState of(final int code) {
        for (final TypingState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return null;
    }
}
