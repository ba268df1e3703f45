package com.zalrelix.eim.service.oscar.protocol;

/**
 * Bytes of the protocol held as a value, such as an icon or its hash; two are equal when their
 * bytes are.
 */
public final class Cookie2 extends ByteBlock {
    private Cookie2(final byte[] bytes) {
        super(bytes, 0, bytes.length);
    }

    /** Holds a copy of the bytes. */
    public static Cookie2 fromBytes(final byte[] bytes) {
        return new Cookie2(bytes.clone());
    }
}
