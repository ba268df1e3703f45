package com.zalrelix.eim.service.messenger.notification;

/**
 * A contact left a switchboard session (BYE). The source tells why: 1 when the session was
 * closed for idleness, 0 when the contact closed it.
 */
public final class SessionClosedNotification {

    private final int source;

    public SessionClosedNotification(int source) {
        this.source = source;
    }

    public int getSource() {
        return source;
    }
}
