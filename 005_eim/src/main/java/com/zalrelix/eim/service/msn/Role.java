package com.zalrelix.eim.service.msn;

/**
 * A member's role, from the least to the most privileged.
 */
public enum Role {
    GUEST,
    USER,
    ADMIN,
    OWNER;

    /**
     * True when this role is the given one or above it.
     */
    public boolean isAtLeast(Role other) {
        return compareTo(other) >= 0;
    }
}
