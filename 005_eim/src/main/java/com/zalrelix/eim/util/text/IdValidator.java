package com.zalrelix.eim.util.text;

/**
 * Checks and reads the decimal ids of the protocols: transaction ids, counts, ports and contact
 * ids.
 */
public final class IdValidator {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private IdValidator() {
    }

    /**
     * True for a non-empty run of decimal digits that fits an int.
     */
    public static boolean isValid(String id) {
        if (null == id || id.length() == 0) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            if (!Character.isDigit(id.charAt(i))) {
                return false;
            }
        }
        try {
            Integer.parseInt(id);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Text that is not a decimal int throws NumberFormatException.
     */
    public static int parseId(String id) {
        return Integer.parseInt(id);
    }

    /**
     * The decimal int, or fallback for null or text that is not one.
     */
    public static int parseId(String id, int fallback) {
        try {
            return null == id ? fallback : Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Two upper-case hex digits for each byte.
     */
    public static String toHex(byte[] data) {
        final StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }
}
