package com.zalrelix.eim.service.messenger.notification;

/**
 * A switchboard session that failed.
 */
public final class SessionErrorNotification {
}
