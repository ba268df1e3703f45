package com.zalrelix.eim.service.aim.core.packet;

import com.zalrelix.eim.service.oscar.protocol.base.SnacBody;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The meaning of a SNAC of one family and subtype; it writes the data that follows the header.
 */
public abstract class SnacCommand implements SnacBody {
    private final int family;
    private final int subtype;

    protected SnacCommand(final int family, final int subtype) {
        this.family = family;
        this.subtype = subtype;
    }

    public final int getFamily() {
        return family;
    }

    public final int getSubtype() {
        return subtype;
    }

    /** Flags sent in the SNAC header; none by default. */
    public int getFlags() {
        return 0;
    }

    public abstract void writeData(OutputStream out) throws IOException;

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": family=0x" + Integer.toHexString(family) + ", subtype=0x" + Integer.toHexString(subtype);
    }
}
