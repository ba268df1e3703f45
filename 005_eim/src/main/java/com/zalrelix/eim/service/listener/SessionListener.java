/*
 * Declares seven session callbacks. Five of them pass the Session, the matching notification and
 * the UidUser concerned, and onSessionInvited also takes the ServiceListener. SessionAdapter and
 * ListenerAdapter implement them all with empty bodies.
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

public interface SessionListener {
    void onSessionInvited(ServiceListener rh, Session session, SessionInvitedNotification n, UidUser user);

    /**
     * Unlike the others, this one gets no Session or notification object, only the address, call
     * id, body text and user.
     */
    void onRawInvitation(String address, String callId, String body, UidUser uidUser);

    void onSessionOpened(Session session, SessionOpenedNotification n, UidUser user);

    /**
     * Receives the ServiceListener and a ProfileNotification but no Session.
     */
    void onTransferProgress(ServiceListener rh, ProfileNotification n);

    void onSessionClosed(Session session, SessionClosedNotification n, UidUser user);

    void onSessionError(Session session, SessionErrorNotification n, UidUser user);

    void onSessionStateChanged(Session session, SessionStateNotification n, UidUser user);
}
