package com.zalrelix.eim.service.messenger.notification;

/**
 * A contact joined a switchboard session (JOI or IRO).
 */
public final class SessionOpenedNotification {
}
