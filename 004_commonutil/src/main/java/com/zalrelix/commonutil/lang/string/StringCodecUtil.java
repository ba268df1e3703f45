package com.zalrelix.commonutil.lang.string;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes and decodes strings: numbers and colors with a default, XML/HTML escapes, URL and path
 * encodings, hexadecimal and UTF-8 text.
 */
public final class StringCodecUtil {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    /** Characters that no file or folder name may hold on any of the supported systems. */
    private static final String PATH_UNSAFE = "\\/:*?\"<>|%";

    private StringCodecUtil() {
    }

    // ------------------------------ Numbers ------------------------------
    /** The trimmed text as an int, or defaultValue if it is null or not a number. */
    public static int parseInt(String value, int defaultValue) {
        try {
            return null != value ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            return null != value ? Long.parseLong(value.trim()) : defaultValue;
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static float parseFloat(String value, float defaultValue) {
        try {
            return null != value ? Float.parseFloat(value.trim()) : defaultValue;
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static double parseDouble(String value, double defaultValue) {
        try {
            return null != value ? Double.parseDouble(value.trim()) : defaultValue;
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Reads "0xAARRGGBB" (the form CodecProperties writes, alpha kept), "0xRRGGBB" or "#RRGGBB"
     * (opaque), or "r,g,b" / "r,g,b,a" in decimal. Any other text gives defaultValue.
     */
    public static Color parseColor(String value, Color defaultValue) {
        if (null == value)
            return defaultValue;
        String text = value.trim();
        try {
            String hex = null;
            if (text.startsWith("0x") || text.startsWith("0X"))
                hex = text.substring(2);
            else if (text.startsWith("#"))
                hex = text.substring(1);
            if (null != hex) {
                final int rgb = (int) Long.parseLong(hex, 16);
                return hex.length() > 6 ? new Color(rgb, true) : new Color(rgb);
            }
            final String[] parts = text.split(",");
            final int[] c = new int[parts.length];
            for (int i = 0; i < parts.length; ++i)
                c[i] = Integer.parseInt(parts[i].trim());
            if (3 == c.length)
                return new Color(c[0], c[1], c[2]);
            if (4 == c.length)
                return new Color(c[0], c[1], c[2], c[3]);
        } catch (IllegalArgumentException ex) {
            // not a number, or a component out of 0..255
        }
        return defaultValue;
    }

    // ------------------------------ Bytes ------------------------------
    /** Lower-case hexadecimal, two digits a byte: {0x0f, 0xa0} gives "0fa0". */
    public static String toBase16(byte[] data) {
        final char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            chars[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX_DIGITS[data[i] & 0x0f];
        }
        return new String(chars);
    }

    public static String stringUTF8(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    // ------------------------------ XML/HTML ------------------------------
    /** Escapes &amp;, &lt;, &gt; and both quotes. Null stays null. */
    public static String escapeXml(String text) {
        return escapeXml(text, true);
    }

    /**
     * Escapes &amp;, &lt; and &gt;, and with quotes also '"' and '\'' (needed inside attribute
     * values). Null stays null.
     */
    public static String escapeXml(String text, boolean quotes) {
        if (null == text)
            return null;
        final StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); ++i) {
            final char ch = text.charAt(i);
            switch (ch) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append(quotes ? "&quot;" : "\""); break;
            case '\'': sb.append(quotes ? "&apos;" : "'"); break;
            default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the five named entities and numeric references ("&#233;", "&#xE9;"). An unknown
     * or unterminated reference is kept as it is. Null stays null.
     */
    public static String unescapeXml(String text) {
        if (null == text || text.indexOf('&') < 0)
            return text;
        final StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            final char ch = text.charAt(i);
            final int end = ('&' == ch) ? text.indexOf(';', i) : -1;
            String replace = null;
            if (end > i + 1) {
                final String name = text.substring(i + 1, end);
                if ("amp".equals(name)) replace = "&";
                else if ("lt".equals(name)) replace = "<";
                else if ("gt".equals(name)) replace = ">";
                else if ("quot".equals(name)) replace = "\"";
                else if ("apos".equals(name)) replace = "'";
                else if (name.startsWith("#")) {
                    try {
                        final int code = (name.startsWith("#x") || name.startsWith("#X"))
                            ? Integer.parseInt(name.substring(2), 16)
                            : Integer.parseInt(name.substring(1));
                        replace = new String(Character.toChars(code));
                    } catch (IllegalArgumentException ex) {
                        // kept as it is
                    }
                }
            }
            if (null != replace) {
                sb.append(replace);
                i = end + 1;
            } else {
                sb.append(ch);
                ++i;
            }
        }
        return sb.toString();
    }

    /** Escapes the characters that HTML text and attribute values cannot hold as they are. */
    public static String escapeHtml(String text) {
        if (null == text)
            return null;
        return escapeXml(text, false).replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ------------------------------ URL/path ------------------------------
    /** UTF-8 percent encoding; a space becomes "%20". Null stays null. */
    public static String encodeURL(String text) {
        if (null == text)
            return null;
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Decodes UTF-8 percent encoding, '+' giving a space. Text that is not well encoded (a lone
     * '%') is returned as it is. Null stays null.
     */
    public static String decodeURL(String text) {
        if (null == text)
            return null;
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException ex) {
            return text;
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Makes a name usable as one element of a path. With files set, the characters that no file
     * name may hold ("\/:*?"<>|", control characters and '%' itself) become "%XX" (UTF-8), so
     * different names stay different; else the whole name is URL encoded as a URL path element.
     */
    public static String encodePath(String name, boolean files) {
        if (!files)
            return encodeURL(name);
        final StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); ++i) {
            final char ch = name.charAt(i);
            if (ch < 0x20 || PATH_UNSAFE.indexOf(ch) >= 0)
                sb.append('%').append(HEX_DIGITS[(ch >> 4) & 0x0f]).append(HEX_DIGITS[ch & 0x0f]);
            else
                sb.append(ch);
        }
        return sb.toString();
    }
}
