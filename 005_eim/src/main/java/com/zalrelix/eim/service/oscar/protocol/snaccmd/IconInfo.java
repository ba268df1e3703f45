package com.zalrelix.eim.service.oscar.protocol.snaccmd;

import com.zalrelix.eim.service.oscar.protocol.ByteValue;

/**
 * A buddy icon as the server names it (BART item): its type, flags and the hash of its data. Bit
 * 1 of the flags says that the data is stored on the server.
 */
public final class IconInfo {
    /** The hash the server gives for "no icon": the five bytes 02 01 d2 04 72. */
    public static final ByteValue EMPTY_HASH = ByteValue.fromBytes(new byte[] {0x02, 0x01, (byte) 0xd2, 0x04, 0x72});

    private final int type;
    private final int flags;
    private final ByteValue hash;

    public IconInfo(final int type, final int flags, final ByteValue hash) {
        if (null == hash) {
            throw new NullPointerException("hash");
        }
        this.type = type;
        this.flags = flags;
        this.hash = hash;
    }

    public int getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }

    public ByteValue getHash() {
        return hash;
    }

    @Override
    public String toString() {
        return "IconInfo{type=" + type + ", flags=0x" + Integer.toHexString(flags) + ", hash=" + hash + '}';
    }
}
