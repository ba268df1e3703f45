/*
 * Immutable flags for the read and write directions, with exactly four shared instances.
 */
package com.zalrelix.comm.common;

/**
 * Which directions of a session are enabled: reading, writing, both or none.
 */
public final class TrafficMask {
    public static final TrafficMask NONE = new TrafficMask(false, false, "none");
    public static final TrafficMask READ = new TrafficMask(true, false, "read");
    public static final TrafficMask WRITE = new TrafficMask(false, true, "write");
    public static final TrafficMask ALL = new TrafficMask(true, true, "all");

    private final boolean readable;
    private final boolean writable;
    private final String name;

    /**
     * The constructor is private and of returns only the four constants, so masks can be compared
     * with ==.
     */
    private TrafficMask(boolean readable, boolean writable, String name) {
        this.readable = readable;
        this.writable = writable;
        this.name = name;
    }

    public static TrafficMask of(boolean readable, boolean writable) {
        if (readable) {
            return writable ? ALL : READ;
        }
        return writable ? WRITE : NONE;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWritable() {
        return writable;
    }

    /**
     * Combines flag by flag. For example, READ.and(WRITE) is NONE, READ.or(WRITE) is ALL and
     * ALL.and(READ) is READ.
     */
    public TrafficMask and(TrafficMask other) {
        return of(readable && other.readable, writable && other.writable);
    }

    public TrafficMask or(TrafficMask other) {
        return of(readable || other.readable, writable || other.writable);
    }

    @Override
    public String toString() {
        return name;
    }
}
