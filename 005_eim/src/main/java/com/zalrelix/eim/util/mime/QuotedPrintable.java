package com.zalrelix.eim.util.mime;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The "Q" encoding of encoded words in mail headers (RFC 2047): "_" is a space and "=XX" a byte
 * in hex.
 */
public final class QuotedPrintable {

    private QuotedPrintable() {
    }

    /**
     * The bytes are read as UTF-8. An "=" not followed by two hex digits is kept as it is.
     */
    public static String decode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '_') {
                bytes.write(' ');
            } else if (c == '=' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] chars = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(chars, 0, chars.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
