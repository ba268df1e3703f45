package com.zalrelix.eim.service.msn;

/**
 * Splits an e-mail style account name at its last '@'.
 */
public final class EmailDomains {

    private EmailDomains() {
    }

    /**
     * The part after the last '@', or an empty string when there is none.
     */
    public static String getDomain(String address) {
        int at = address.lastIndexOf('@');
        return at < 0 ? "" : address.substring(at + 1);
    }

    /**
     * The part before the last '@', or the whole address when there is none.
     */
    public static String getLocalPart(String address) {
        int at = address.lastIndexOf('@');
        return at < 0 ? address : address.substring(0, at);
    }
}
