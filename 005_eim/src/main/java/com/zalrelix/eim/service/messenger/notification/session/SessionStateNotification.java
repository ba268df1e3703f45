package com.zalrelix.eim.service.messenger.notification.session;

/**
 * The state of a switchboard session changed.
 */
public final class SessionStateNotification {
}
