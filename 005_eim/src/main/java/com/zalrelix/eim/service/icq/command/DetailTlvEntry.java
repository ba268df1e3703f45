package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.oscar.protocol.snaccmd.icq.DetailTlv;
import com.zalrelix.eim.util.exception.StreamCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A detail TLV of the meta protocol: tag and length as little-endian 16-bit values, then the
 * values added, in order.
 */
final class DetailTlvEntry implements DetailTlv {

    private final int tag;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    DetailTlvEntry(final int tag) {
        this.tag = tag;
    }

    void addByte(final int value) {
        data.write(value);
    }

    void addShort(final int value) {
        data.write(value);
        data.write(value >> 8);
    }

    void addString(final String value) {
        try {
            StreamCodec.writeString(data, value);
        } catch (IOException e) {
            // a byte array stream does not fail
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void write(final OutputStream out) throws IOException {
        StreamCodec.writeShort(out, tag);
        StreamCodec.writeShort(out, data.size());
        data.writeTo(out);
    }

    @Override
    public String toString() {
        return "DetailTlvEntry: tag=" + tag + ", length=" + data.size();
    }
}
