package com.zalrelix.eim.service.oscar.protocol.snac;

/**
 * A SNAC family and subtype. Two types are equal when both numbers are, whatever their class.
 * Factory lists take the types of a factory as SnacCmdType, which makes them.
 */
public abstract class CmdType {
    private final int family;
    private final int subtype;

    protected CmdType(final int family, final int subtype) {
        this.family = family;
        this.subtype = subtype;
    }

    public final int getFamily() {
        return family;
    }

    public final int getSubtype() {
        return subtype;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CmdType)) {
            return false;
        }
        final CmdType other = (CmdType) o;
        return family == other.family && subtype == other.subtype;
    }

    @Override
    public final int hashCode() {
        return (family << 16) ^ subtype;
    }

    @Override
    public String toString() {
        return "CmdType: family=0x" + Integer.toHexString(family) + ", subtype=0x" + Integer.toHexString(subtype);
    }
}
