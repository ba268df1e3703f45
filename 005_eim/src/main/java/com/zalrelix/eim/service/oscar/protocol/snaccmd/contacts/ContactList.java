package com.zalrelix.eim.service.oscar.protocol.snaccmd.contacts;

/**
 * The level of the server-stored contact list that the OSCAR connections work at. Each new
 * session sets it before it logs on.
 */
public final class ContactList {
    private static volatile int level = 0;

    private ContactList() {
    }

    public static void setLevel(final int newLevel) {
        level = newLevel;
    }
}
