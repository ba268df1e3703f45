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
public final class MetaDataBlock extends ByteBlock {

    private MetaDataBlock(final ByteBlock block, final int offset, final int length) {
        super(block, offset, length);
    }

    public static MetaDataBlock wrap(final byte[] bytes) {
        return new MetaDataBlock(ByteBlock.wrap(bytes), 0, bytes.length);
    }

    /** The parts written one after the other into one block. */
    public static MetaDataBlock combine(final Collection<? extends LiveWritable> parts) {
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

    public MetaDataBlock subBuffer(final int offset) {
        return new MetaDataBlock(this, offset, getLength() - offset);
    }

    public MetaDataBlock subBuffer(final int offset, final int length) {
        return new MetaDataBlock(this, offset, length);
    }
}
