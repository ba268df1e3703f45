package com.zalrelix.eim.service.messenger.notification;

/**
 * An invitation that the contact cancelled before it was answered.
 */
public final class InviteCancelledNotification {
}
