package com.zalrelix.eim.util.exception;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Conversions of the names and numbers kept for OSCAR contacts.
 */
public final class DBCall {

    private DBCall() {
    }

    /** The normal form of a screen name: lower case without spaces. */
    public static String normalize(final String name) {
        return ScreenName.normalize(name);
    }

    /**
     * Undoes the %XX escapes (UTF-8 bytes) of a name; text without escapes, or with a broken
     * escape, is returned unchanged.
     */
    public static String decode(final String name) {
        if (null == name || name.indexOf('%') < 0) {
            return name;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream(name.length());
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if ('%' == c) {
                if (i + 2 >= name.length()) {
                    return name;
                }
                final int hi = Character.digit(name.charAt(i + 1), 16);
                final int lo = Character.digit(name.charAt(i + 2), 16);
                if (hi < 0 || lo < 0) {
                    return name;
                }
                out.write((hi << 4) | lo);
                i += 2;
            } else {
                final int charCount = Character.charCount(name.codePointAt(i));
                final byte[] b = name.substring(i, i + charCount).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i += charCount - 1;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The value of a string of decimal digits, or -1 when the text is null, empty, holds anything
     * but digits or does not fit a long.
     */
    public static long parseLong(final String text) {
        if (null == text || text.length() == 0) {
            return -1L;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return -1L;
            }
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException tooLong) {
            return -1L;
        }
    }
}
