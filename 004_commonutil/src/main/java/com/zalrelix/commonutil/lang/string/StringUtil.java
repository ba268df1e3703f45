package com.zalrelix.commonutil.lang.string;

/** String Utility */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True if str starts with prefix, comparing case-insensitively when ignoreCase is set.
     */
    public static boolean isStartWith(String str, String prefix, boolean ignoreCase) {
        return str.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
