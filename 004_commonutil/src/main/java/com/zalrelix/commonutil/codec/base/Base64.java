package com.zalrelix.commonutil.codec.base;

import java.nio.charset.StandardCharsets;

/**
 * Base64 codec (RFC 4648 alphabet) handing on to java.util.Base64. Instances are got by variant
 * through getInstance.
 */
public final class Base64 {

    /** The standard alphabet "A-Za-z0-9+/" with '=' padding. */
    public static final int STANDARD = 1;

    /** MIME lines are at most 76 characters, separated by CRLF. */
    private static final byte[] LINE_SEPARATOR = { '\r', '\n' };

    private static final Base64 INSTANCE_STANDARD = new Base64();

    private Base64() {
    }

    /**
     * @throws IllegalArgumentException for an unknown variant
     */
    public static Base64 getInstance(int variant) throws IllegalArgumentException {
        if (STANDARD == variant)
            return INSTANCE_STANDARD;
        throw new IllegalArgumentException("Unknown Base64 variant: " + variant);
    }

    /** Encodes on one line. */
    public String encodeToString(byte[] data) {
        return encodeToString(data, false);
    }

    /**
     * @param lineBreaks true to break the text into lines of 76 characters as MIME does
     */
    public String encodeToString(byte[] data, boolean lineBreaks) {
        return new String(encodeToByte(data, lineBreaks), StandardCharsets.US_ASCII);
    }

    /** Encodes on one line, as ASCII bytes. */
    public byte[] encodeToByte(byte[] data) {
        return encodeToByte(data, false);
    }

    public byte[] encodeToByte(byte[] data, boolean lineBreaks) {
        return (lineBreaks ? java.util.Base64.getMimeEncoder(76, LINE_SEPARATOR)
            : java.util.Base64.getEncoder()).encode(data);
    }

    /**
     * Line breaks and other characters outside the alphabet are skipped.
     *
     * @return the decoded bytes, or null if the text is not valid Base64 (or is null)
     */
    public byte[] decode(String text) {
        if (null == text)
            return null;
        try {
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
