package com.zalrelix.eim.util.oscar;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

/**
 * Screen-name rules of the OSCAR services.
 */
public final class EIMUtilService {
    private EIMUtilService() {
    }

    /** The normal form the servers compare: lower case without spaces. */
    public static String normalizeName(final String name) {
        return ScreenName.normalize(name);
    }

    /**
     * Whether the name is an ICQ number (decimal digits only); ICQ clients take plain text, not
     * html.
     */
    public static boolean isPlainName(final String name) {
        if (null == name || name.length() == 0) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) < '0' || name.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
