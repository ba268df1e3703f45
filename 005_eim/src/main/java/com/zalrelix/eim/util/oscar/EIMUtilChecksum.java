package com.zalrelix.eim.util.oscar;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.nio.charset.StandardCharsets;

/**
 * The strings EIM keeps for OSCAR icons: the hash of an icon as lower-case hex, and the address
 * an animated-devil item holds as its data.
 */
public final class EIMUtilChecksum {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private EIMUtilChecksum() {
    }

    public static String encodeChecksum(final ByteBlock hash) {
        final StringBuilder sb = new StringBuilder(2 * hash.getLength());
        for (int i = 0; i < hash.getLength(); i++) {
            sb.append(HEX[(hash.get(i) >> 4) & 0xf]).append(HEX[hash.get(i) & 0xf]);
        }
        return sb.toString();
    }

    /** The data as UTF-8 text, without the NUL bytes that may end it. */
    public static String decodeIcon(final ByteBlock data) {
        int end = data.getLength();
        while (end > 0 && 0 == data.get(end - 1)) {
            end--;
        }
        return new String(data.toByteArray(), 0, end, StandardCharsets.UTF_8);
    }
}
