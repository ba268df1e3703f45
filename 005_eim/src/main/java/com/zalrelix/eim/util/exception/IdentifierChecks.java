package com.zalrelix.eim.util.exception;

import java.util.regex.Pattern;

/**
 * Checks of the login names an ICQ account accepts: a UIN or an email address.
 */
public final class IdentifierChecks {

    /** A UIN is an unsigned 32-bit number, written in decimal without sign. */
    private static final long MAX_UIN = 0xffffffffL;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

    private IdentifierChecks() {
    }

    public static boolean isUin(final String name) {
        if (null == name || name.length() == 0 || name.length() > 10) {
            return false;
        }
        final long uin = DBCall.parseLong(name);
        return 0L < uin && uin <= MAX_UIN;
    }

    public static boolean isEmail(final String name) {
        return null != name && EMAIL.matcher(name).matches();
    }
}
