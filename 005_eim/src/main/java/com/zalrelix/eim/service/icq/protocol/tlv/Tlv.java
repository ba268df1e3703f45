/*
 * Holds one type and its data block, and writes them as a four-byte header followed by the data.
 * The static factories build the data from numbers, high byte first and cut to their width, or
 * from strings in UTF-8. getDataAsNumber and getDataAsString read the data back the same way.
 */
package com.zalrelix.eim.service.icq.protocol.tlv;

import com.zalrelix.eim.service.icq.protocol.MetaDataBlock;
import com.zalrelix.eim.service.oscar.protocol.LiveWritable;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Type-length-value: a 16-bit type and a 16-bit length, big-endian, then the data.
 */
public final class Tlv implements LiveWritable {

    private final int type;
    private final MetaDataBlock data;

    public Tlv(final int type, final byte[] data) {
        this(type, MetaDataBlock.wrap(data));
    }

    public Tlv(final int type, final MetaDataBlock data) {
        // A longer block would not fit the 16-bit length that write puts before it. The type is
        // not checked, and write keeps only its low 16 bits, so 0x12345 goes out as 0x2345.
        if (data.getLength() > 0xffff) {
            throw new IllegalArgumentException("TLV data too long: " + data.getLength());
        }
        this.type = type;
        this.data = data;
    }

    public static Tlv empty(final int type) {
        return new Tlv(type, new byte[0]);
    }

    public static Tlv fromUByte(final int type, final int value) {
        // Only the low eight bits are kept, so 300 is written as the byte 44.
        return new Tlv(type, new byte[] {(byte) value});
    }

    public static Tlv fromUShort(final int type, final int value) {
        return new Tlv(type, new byte[] {(byte) (value >> 8), (byte) value});
    }

    public static Tlv fromUInt(final int type, final long value) {
        return new Tlv(type, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    /** Eight bytes, high byte first. */
    public static Tlv fromLong(final int type, final long value) {
        final byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Byte i takes the bits from 56 - 8i upward, so i = 0 holds the highest byte and i = 7
            // the lowest.
            bytes[i] = (byte) (value >> (56 - 8 * i));
        }
        return new Tlv(type, bytes);
    }

    /** The string in UTF-8. */
    public static Tlv fromString(final int type, final String value) {
        return new Tlv(type, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Like fromString, but a blank string gives an empty TLV. */
    public static Tlv fromOptionalString(final int type, final String value) {
        // A null value throws NullPointerException; a non-blank string is sent with its
        // surrounding spaces kept.
        return value.trim().length() == 0 ? empty(type) : fromString(type, value);
    }

    public int getType() {
        return type;
    }

    public MetaDataBlock getData() {
        return data;
    }

    public String getDataAsString() {
        return new String(data.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The data as an unsigned big-endian number; -1 when it is empty or longer than eight bytes.
     */
    public long getDataAsNumber() {
        final int length = data.getLength();
        if (length == 0 || length > 8) {
            return -1;
        }
        long value = 0;
        for (int i = 0; i < length; i++) {
            // Bytes {0x01, 0x02} give 258, while eight bytes of 0xff give -1, the same value
            // returned for empty data.
            value = (value << 8) | (data.get(i) & 0xff);
        }
        return value;
    }

    @Override
    public long getWritableLength() {
        return 4 + data.getLength();
    }

    @Override
    public void write(final OutputStream out) throws IOException {
        final int length = data.getLength();
        out.write(new byte[] {(byte) (type >> 8), (byte) type, (byte) (length >> 8), (byte) length});
        data.write(out);
    }

    @Override
    public String toString() {
        return "Tlv: type=0x" + Integer.toHexString(type) + ", length=" + data.getLength();
    }
}
