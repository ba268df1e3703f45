package com.zalrelix.media.audio.util;

/**
 * Conversions between bytes and long.
 *
 */
public class ByteCodec {

    /**
     * Each constructor fills only one of value and bytes; the other keeps 0 or null.
     */
    private long value;
    private byte[] bytes;

    /** Construct by converting bytes to long value.<br>
     * Big endian is used.
     * @param bytes
     */
    public ByteCodec(
            byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    /** Construct by converting bytes to long value. 
     * @param bytes
     * @param offset first position to read from
     * @param len number of bytes to convert
     */
    public ByteCodec(
            byte[] bytes, int offset, int len) {
        value = bytesToLong(bytes, offset, len);
    }

    /** Construct by converting long value to bytes. 
     * @param value
     */
    public ByteCodec(
            long value) {
        bytes = toBytes(value, -1);
    }

    /** Construct by converting long value to bytes. 
     * @param value
     * @param len number of bytes to create
     */
    public ByteCodec(
            long value, int len) {
        bytes = toBytes(value, len);
    }

    public long getValue() {
        return value;
    }

    /** 
     * @return converted bytes
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * @param bytes
     * @param offset start byte
     * @param length number of bytes to use
     * @return value as long
     */
    public static long bytesToLong(byte[] bytes, int offset, int length) {
        return bytesToLongBits(bytes, offset, length, false);
    }

    /**
     * Big endian: the first byte is most significant, so {0x01, 0x02} gives 258. In seven-bit mode
     * only the low 7 bits of each byte count, so {0x01, 0x7F} gives 1 << 7 | 127 = 255.
     */
    public static long bytesToLongBits(
            byte[] bytes,
            int offset,
            int length,
            boolean sevenBit) {
        final int pad;
        final int and;
        if (true == sevenBit) {
            pad = 7;
            and = 127;
        } else {
            pad = 8;
            and = 255;
        }
        long retVal = 0;
        final int high = offset + length - 1;
        // Java takes long shift distances modulo 64, so length must stay at 8 or less (9 in
        // seven-bit mode) for every byte to land in place.
        for (int i = offset; i <= high; i++) {
            long mask = bytes[i] & and;
            retVal |= mask << ((high - i) * pad);
        }
        return retVal;
    }

    /**
     * Convert long value to bytes array.
     * @param value
     * @param length number of bytes to create, -1 for "auto resize"
     * @return bytes array
     */
    public static byte[] toBytes(long value, int length) {
        return toBytesBits(value, length, false);
    }

    /**
     * Convert long value to bytes array.
     * @param value
     * @param length number of bytes to create, -1 for "auto resize"
     * @return bytes array
     */
    public static byte[] toBytesBits(
            long value, int length, boolean sevenBit) {
        if (length == -1) {
            length = Math.max(1, (64 - Long.numberOfLeadingZeros(value)
                    + (sevenBit ? 6 : 7)) / (sevenBit ? 7 : 8));
        }
        final int pad;
        final int and;
        if (true == sevenBit) {
            pad = 7;
            and = 127;
        } else {
            pad = 8;
            and = 255;
        }
        byte[] bytes = new byte[length];

        // Fills from the last byte backwards, so the least significant group ends up last: 258
        // with length 2 gives {0x01, 0x02}. A length that is too short drops the high bits, and
        // extra leading bytes stay 0.
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = (byte) (value & and);
            value >>>= pad;
        }
        return bytes;
    }

    /**
     * Convert long value to bytes array.
     * @param value
     * @param length number of bytes to create, -1 for "auto resize"
     * @return bytes array
     */
    public static byte[] toBytesLittleEndian(long value, int length) {
        if (length == -1) {
            length = Math.max(1, (64 - Long.numberOfLeadingZeros(value) + 7) / 8);
        }
        byte[] tmp = new byte[length];

        // Little endian: the least significant byte comes first, so 258 with length 2 gives {0x02,
        // 0x01}.
        for (int i = 0; i < length; i++) {
            tmp[i] = new Long(value >> (i * 8)).byteValue();
            tmp[i] &= 0xFF;
        }
        return tmp;
    }
}
