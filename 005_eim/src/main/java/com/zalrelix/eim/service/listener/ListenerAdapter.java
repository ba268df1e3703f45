/*
 * Implements six listener interfaces at once (contact, session, connection, invitation, transfer
 * state and routing) with an empty body for each of their 37 methods. One object can therefore be
 * passed wherever any of those listeners is expected, and a subclass overrides only what it needs.
 * No two of the interfaces declare the same signature, so each method here satisfies exactly one
 * of them. Adding a method to any of the six breaks compilation of this class until a matching
 * empty method is added.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.messenger.Transfer;
import com.zalrelix.eim.service.msn.notification.ActiveMailNotification;
import com.zalrelix.eim.service.msn.notification.InitialEmailNotification;
import com.zalrelix.eim.service.messenger.notification.InviteAcceptedNotification;
import com.zalrelix.eim.service.messenger.notification.InviteCancelledNotification;
import com.zalrelix.eim.service.msn.notification.ProfileNotification;
import com.zalrelix.eim.service.messenger.notification.SessionClosedNotification;
import com.zalrelix.eim.service.messenger.notification.SessionErrorNotification;
import com.zalrelix.eim.service.messenger.notification.SessionInvitedNotification;
import com.zalrelix.eim.service.messenger.notification.SessionOpenedNotification;
import com.zalrelix.eim.service.messenger.notification.session.SessionStateNotification;

/**
 * Adapter class with empty implementations of all listener interfaces. Users
 * can extend this class and override methods as needed.
 * 
 */
public class ListenerAdapter implements ContactListener, SessionListener, ConnectionListener, InvitationListener,
		TransferStateListener, RoutingListener {
    /**
     * The fifteen ContactListener methods come first, with the same empty bodies ContactAdapter
     * gives them. The two classes are separate copies, so a change to one does not reach the
     * other.
     */
    public void onToggled(ServiceListener rh, boolean close) {
    }

    public void onClosed(ServiceListener rh) {
    }

    public void onRecordUpdated(ServiceListener rh, AddressBookModel addressBookModel) {
    }

    public void onStateChanged(ServiceListener rh, UidUser uidUser, EIMState state, String message) {
    }

    public void onDetailsReceived(ServiceListener rh, UidUser uidUser, EIMDetailsUser userDetails) {
    }

    public void onStateUpdated(ServiceListener rh, EIMState state) {
    }

    public void onMessageReceived(ServiceListener rh, String arg) {
    }

    public void onReady(ServiceListener rn) {
    }

    public void onTextReceived(ServiceListener rn, UidUser uidUser, String arg) {
    }

    public void onContactAdded(ServiceListener rh, UidUser uidUser) {
    }

    public void onUserJoined(ServiceListener rh, EIMUser user, UidGroup userGroup, ContactListType contactListType) {
    }

    public void onMemberJoined(ServiceListener rn, UidUser uidUser, UidGroup userGroup, ContactListType contactListType) {
    }

    public void onRemoved(ServiceListener rh, UidGroup uidUserGroup) {
    }

    public void onAdded(ServiceListener rh, UidGroup uidUserGroup) {
    }

    public void onMoved(ServiceListener rh, UidGroup uidUserGroupOldFrom, UidGroup uidUserGroupNewTo) {
    }

    /**
     * The SessionListener methods follow, and this block matches SessionAdapter method for method.
     */
    public void onSessionInvited(ServiceListener rh, Session session, SessionInvitedNotification n, UidUser user) {
    }

    /**
     * onRawInvitation is the only callback in this class with neither a ServiceListener nor a
     * Session among its arguments. It gets the address, call id and body as plain strings, plus
     * the user.
     */
    public void onRawInvitation(String address, String callId, String body, UidUser uidUser) {
    }

    public void onTransferProgress(ServiceListener rh, ProfileNotification n) {
    }

    public void onSessionOpened(Session session, SessionOpenedNotification n, UidUser user) {
    }

    public void onSessionClosed(Session session, SessionClosedNotification n, UidUser user) {
    }

    public void onSessionError(Session session, SessionErrorNotification n, UidUser user) {
    }

    public void onSessionStateChanged(Session session, SessionStateNotification n, UidUser user) {
    }

    /**
     * ConnectionListener's three methods come next. onFailed receives the Throwable but, being
     * empty here, discards it, so a subclass that wants failures reported must override it.
     */
    public void onFailed(ServiceListener rh, Throwable ex) {
    }

    public void onConnecting(ServiceListener rh) {
    }

    public void onProgress(ServiceListener rh, int percent) {
    }

    /**
     * InvitationListener's four methods, as in InvitationAdapter.
     */
    public void onInvitationEnded(Session session) {
    }

    public void onInvitationResponded(Session session, UidUser user) {
    }

    public void onInvitationStarted(Session session) {
    }

    public void onInvitationReceived(Session session, UidUser user) {
    }

    /**
     * TransferStateListener's four methods, each given only the Transfer.
     */
    public void onStarted(Transfer transfer) {
    }

    public void onPaused(Transfer transfer) {
    }

    public void onCancelled(Transfer transfer) {
    }

    public void onCompleted(Transfer transfer) {
    }

    /**
     * RoutingListener's four methods close the class, and each receives the ServiceListener, a
     * notification and the lastUser value.
     */
    public void onInviteRouted(ServiceListener rh, InitialEmailNotification n, UidUser lastUser) {
    }

    public void onInviteAccepted(ServiceListener rh, InviteAcceptedNotification n, UidUser lastUser) {
    }

    public void onInviteDeclined(ServiceListener rh, ActiveMailNotification n, UidUser lastUser) {
    }

    public void onInviteCancelled(ServiceListener rh, InviteCancelledNotification n, UidUser lastUser) {
    }
}
