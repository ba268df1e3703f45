/*
 * Each of SessionListener's seven callbacks gets an empty body here, so a subclass overrides only
 * the session events it cares about and the others are ignored. ListenerAdapter repeats these same
 * seven methods alongside its other interfaces, so extending this class brings in nothing beyond
 * session events. Adding a method to SessionListener requires an empty one here as well, or this
 * class stops compiling.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.notification.ProfileNotification;
import com.zalrelix.eim.service.messenger.notification.SessionClosedNotification;
import com.zalrelix.eim.service.messenger.notification.SessionErrorNotification;
import com.zalrelix.eim.service.messenger.notification.SessionInvitedNotification;
import com.zalrelix.eim.service.messenger.notification.SessionOpenedNotification;
import com.zalrelix.eim.service.messenger.notification.session.SessionStateNotification;

/**
 * Adapter used to match method names with interface methods, in case we want
 * only to override a few methods in the client application.
 * 
 */

public class SessionAdapter implements SessionListener {
    public void onSessionClosed(Session session, SessionClosedNotification n, UidUser user) {
    }

    public void onSessionInvited(ServiceListener rh, Session session, SessionInvitedNotification n, UidUser user) {
    }

    public void onRawInvitation(String address, String callId, String body, UidUser uidUser) {
    }

    public void onTransferProgress(ServiceListener rh, ProfileNotification n) {
    }

    public void onSessionOpened(Session session, SessionOpenedNotification n, UidUser user) {
    }

    public void onSessionError(Session session, SessionErrorNotification n, UidUser user) {
    }

    public void onSessionStateChanged(Session session, SessionStateNotification n, UidUser user) {
    }
}
