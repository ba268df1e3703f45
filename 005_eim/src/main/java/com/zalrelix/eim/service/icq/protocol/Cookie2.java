package com.zalrelix.eim.service.icq.protocol;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.LiveWritable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;

/**
 * Block of ICQ meta data: written as is, or read by offset through sub-buffers.
 */
public final class Cookie2 extends ByteBlock {

    private Cookie2(final ByteBlock block, final int offset, final int length) {
        super(block, offset, length);
    }

    public static Cookie2 wrap(final byte[] bytes) {
        return new Cookie2(ByteBlock.wrap(bytes), 0, bytes.length);
    }

    /** The parts written one after the other into one block. */
    public static Cookie2 combine(final Collection<? extends LiveWritable> parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (final LiveWritable part : parts) {
                part.write(out);
            }
        } catch (IOException e) {
            // a byte array stream does not fail
            throw new UncheckedIOException(e);
        }
        return wrap(out.toByteArray());
    }

    public int getDataLength() {
        return getLength();
    }

    public Cookie2 subBuffer(final int offset) {
        return new Cookie2(this, offset, getLength() - offset);
    }

    public Cookie2 subBuffer(final int offset, final int length) {
        return new Cookie2(this, offset, length);
    }
}
