package com.zalrelix.eim.service.oscar.protocol.snaccmd;

/**
 * The capabilities of a buddy as a set of bits, one bit a capability.
 */
public final class CapabilityFlags {
    private CapabilityFlags() {
    }

    /** Whether the flags hold every bit of the capability. */
    public static boolean has(final int flags, final int capability) {
        return capability == (flags & capability);
    }
}
