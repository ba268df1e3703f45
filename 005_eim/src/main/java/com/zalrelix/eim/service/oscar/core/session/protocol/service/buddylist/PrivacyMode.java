package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

/**
 * Who may see us and send to us, with the code the server-stored privacy item holds.
 */
public enum PrivacyMode {
    ALLOW_ALL(1),
    BLOCK_ALL(2),
    ALLOW_ALLOWED(3),
    BLOCK_BLOCKED(4),
    ALLOW_BUDDIES(5);

    private final int code;

    private PrivacyMode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The mode of a code, or null for a code no mode has. */
    public static PrivacyMode of(final int code) {
        for (final PrivacyMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return null;
    }
}
