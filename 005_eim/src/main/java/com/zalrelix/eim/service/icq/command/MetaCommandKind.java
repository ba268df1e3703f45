/*
 * Keeps one registry of kinds keyed by subtype code, shared by all callers under the class lock.
 * define adds or replaces an entry, and of looks one up, creating an entry the first time it sees
 * an unknown code.
 */
package com.zalrelix.eim.service.icq.command;

import java.util.HashMap;
import java.util.Map;

/**
 * The meta subtype of a command; one instance per code.
 */
public final class MetaCommandKind {

    private static final Map<Integer, MetaCommandKind> kinds = new HashMap<Integer, MetaCommandKind>();

    private final int code;
    private final String name;

    private MetaCommandKind(final int code, final String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Always makes a new instance and replaces any earlier one for the code; because equals and
     * hashCode use only the code, the old and new instances still compare equal.
     */
    static synchronized MetaCommandKind define(final int code, final String name) {
        final MetaCommandKind kind = new MetaCommandKind(code, name);
        kinds.put(code, kind);
        return kind;
    }

    /** The kind of a received subtype; one not defined gets a kind of its own. */
    public static synchronized MetaCommandKind of(final int code) {
        MetaCommandKind kind = kinds.get(code);
        if (null == kind) {
            kind = define(code, "0x" + Integer.toHexString(code));
        }
        return kind;
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof MetaCommandKind && ((MetaCommandKind) other).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
