package com.zalrelix.eim.service.oscar.protocol;

/**
 * Bytes of the protocol held as a value, such as an icon or its hash; two are equal when their
 * bytes are.
 */
public final class ByteValue extends ByteBlock {
    private ByteValue(final byte[] bytes) {
        super(bytes, 0, bytes.length);
    }

    /** Holds a copy of the bytes. */
    public static ByteValue fromBytes(final byte[] bytes) {
        return new ByteValue(bytes.clone());
    }
}
