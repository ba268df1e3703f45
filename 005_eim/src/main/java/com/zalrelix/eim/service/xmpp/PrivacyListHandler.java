/*
 * Carries contact-list and presence changes from the client out to the server, as privacy lists,
 * roster packets and presence stanzas sent through the session. Deny and permit list changes make
 * "Qnext Deny Some" or "Qnext Permit Some" the active privacy list. Other list changes send a
 * roster SET whose reply goes to a RequestDispatcher. Permit mode messages are queued until
 * initialize() runs, and onListUpdated replays them after that, so initialize must come first or
 * the queue is kept. currentMode holds the last requested mode and is rolled back when the privacy
 * list calls throw.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.PermitMode;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.ContactInviteEvent;
import com.zalrelix.eim.model.event.PermitModeMessage;
import com.zalrelix.eim.model.event.StatusChangeEvent;
import com.zalrelix.eim.model.event.StatusUpdateEvent;
import com.zalrelix.eim.model.event.UserAddMessage;
import com.zalrelix.eim.model.event.UserUpdateComplex;
import com.zalrelix.eim.service.xmpp.chat.AccountException;
import com.zalrelix.eim.service.xmpp.chat.PendingReply;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.PresencePacket;
import com.zalrelix.eim.service.xmpp.error.RosterPacket;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.chat.extension.packet.DelayedPresence;
import com.zalrelix.eim.service.xmpp.chat.outgoing.OutgoingPacket;
import com.zalrelix.eim.service.xmpp.handler.RequestDispatcher;
import com.zalrelix.eim.service.xmpp.request.GroupedUserRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrivacyListHandler extends XmppRosterHandler {

    /**
     * The current state of user flow
     */
    private int activeState = 0;

    /**
     * The permit mode last asked for, null before the first one
     */
    private PermitMode currentMode = null;

    /**
     * mode {@link PermitModeMessage} message
     */
    private List<PermitModeMessage> pendingModeEvents = new ArrayList<PermitModeMessage>();

    public PrivacyListHandler( XmppClient session ) {
        super( session );
    }

    @Override
    protected void onDeleteContact( UserAddMessage message ) throws AccountException {
        // A deleted contact is handled by making the deny-some list active with the message;
        // onContactUpdate uses the same list name for DENY_TYPE.
        session.getPrivacyListManager().setActiveList( "Qnext Deny Some", message );
    }

    @Override
    protected void onAddContact( UserAddMessage message ) throws AccountException {
        // An added contact makes the permit-some list active, the same list onContactUpdate uses
        // for PERMIT_TYPE.
        session.getPrivacyListManager().setActiveList( "Qnext Permit Some", message );
    }

    @Override
    protected void onUserGroupChanged( ContactListType listType, EIMUser uid ) {
        // do nothing
    }

    @Override
    public void onContactUpdate( UserUpdateComplex message ) {
        // The cast assumes the internal event of every message reaching here is a
        // ContactInviteEvent; any other type throws ClassCastException.
        ContactInviteEvent userAdd = (ContactInviteEvent) message.getInternal();
        ContactListType listType = userAdd.getList();
        Set<UidGroup> groups = message.getGroups();
        EIMUser user = userAdd.getUser();

        try {
            // Only DENY_TYPE and PERMIT_TYPE go to the privacy list manager; every other list type
            // becomes a roster change.
            if (listType == ContactListType.DENY_TYPE) {
                session.getPrivacyListManager().setActiveList( "Qnext Deny Some", userAdd );
            } else if (listType == ContactListType.PERMIT_TYPE) {
                session.getPrivacyListManager().setActiveList( "Qnext Permit Some", userAdd );
            } else {
                //send some message
                final RosterPacket rosterPacket = new RosterPacket();
                rosterPacket.setType( IQ.IQType.SET );

                RosterPacket.MucItem mucItem = new RosterPacket.MucItem( user.getName(), user.getName() );

                // An empty group set turns the item into a remove action, so a contact left in no
                // group is dropped from the roster instead of being stored with no groups.
                if (message.getGroups().size() == 0) {
                    mucItem.setAction( RosterPacket.RosterAction.remove );
                } else {
                    for (UidGroup group : groups) {
                        mucItem.addGroup( group.getName() );
                    }
                }

                rosterPacket.addItem( mucItem );

                // The collector is registered, keyed by the roster packet's id, before the packet
                // is sent below, so a collector is already waiting when the reply comes in.
                PendingReply pending = session.getConnection().collectReply( new OutgoingPacket( rosterPacket.getPacketID() ) );
                
                Set<UidUser> userSet = new HashSet<UidUser>();
                // The set holds only this one user, matching the single item in the roster packet.
                userSet.add( user.getUid() );

                // The reply is sent on to a GroupedUserRequest that covers only this one user.
                // It asks for no further action (4): the server's roster push takes the contact out.
                pending.setCollector( new RequestDispatcher( session, new GroupedUserRequest( listType, user, userSet, 4 ) ) );
                session.getConnection().sendPacket( rosterPacket );
            }


        } catch (AccountException e) {
            // An AccountException from either branch is reported to the connection as a contact
            // list error and is not rethrown.
            session.getConnection().reportError( IMessage.Reason.CL_CONTACT_LIST_ERROR, e.getMessage(), e );
        }

    }

    /**
     * Both arguments are unused. Once the contact list has arrived, the presence last stored with
     * setPresence is sent again; before that nothing is sent.
     */
    protected void refreshRoster( ContactListType listType, EIMUser uid ) {
        if (session.isContactListReceived()) {
            PresencePacket presencePacket = session.getPresence();
            session.getConnection().sendPacket( (Stanza) presencePacket );
        }
    }

    @Override
    public void onPresenceUpdate( StatusChangeEvent message ) {

        EIMStatus status = message.getStatus();

        PresencePacket presencePacket = new PresencePacket( PresencePacket.PresenceType.available );

        // A null mapping for the numeric state ends the method before any packet is sent, any
        // presence is stored or any listener is told.
        PresencePacket.PresenceMode presenceMode = toPresenceType( status.getStateInt() );
        if (presenceMode == null) {
            return; // unknown
        }

        presencePacket.setMode( presenceMode );
        presencePacket.setPriority( 10 );

        // A status without a message sends a null status text instead of failing on getText().
        presencePacket.setStatus( (status.getMessage() == null) ? null : status.getMessage().getText() );

        session.getConnection().sendPacket( (Stanza) presencePacket );
        // The sent packet is stored as the session presence, which refreshRoster sends again
        // later.
        session.setPresence( presencePacket );

        DelayedPresence delayedPresence = new DelayedPresence();

        // IDLE stamps the delayed presence with the current time; any other state sends -1. For
        // example, going idle at time T sends T, and coming back online sends -1.
        if (message.getStatus().getStateInt() == EIMState.IDLE) {
            delayedPresence.setTimestamp( System.currentTimeMillis() );
        } else {
            delayedPresence.setTimestamp( -1L );
        }

        session.getConnection().sendPacket( delayedPresence );

        // Listeners hear of the change only after both packets have been sent.
        StatusUpdateEvent statusUpdate = new StatusUpdateEvent( status );
        session.notifyListeners( statusUpdate );

        if (logNotification) {
            logDebug( LogModule.XMPP_NTF, " Owner changed status to " + status.toString() );
        }
    }

    @Override
    public void onPresenceEvent( PermitModeMessage message ) {

        // Before initialize(), messages are stored in arrival order and applied later by
        // onListUpdated.
        if (!isActive()) {
            ((List) pendingModeEvents).add( message );
            return;
        }

        PermitMode permitMode = message.getPermitMode();
        // Asking for the mode already in force throws. Before any mode is set, currentMode is
        // null, so a message with a null mode also throws here.
        if (permitMode == currentMode) {
            throw new IllegalStateException( "Mode is not changed " + permitMode );
        }

        // currentMode changes before the lists are switched, and goes back to the previous mode if
        // the privacy list calls fail.
        PermitMode previousMode = currentMode;
        this.currentMode = permitMode;

        // set the default list and the active list for the new mode
        try {
            // Each mode sets the same list name as default first and then as active list. A mode
            // outside these four changes no list but still keeps the new currentMode.
            switch (permitMode) {
                case DenyAll:
                    session.getPrivacyListManager().setDefaultList( "Qnext Deny All" );
                    session.getPrivacyListManager().setActiveList( "Qnext Deny All", null );
                    break;
                case DenySome:
                    session.getPrivacyListManager().setDefaultList( "Qnext Deny Some" );
                    session.getPrivacyListManager().setActiveList( "Qnext Deny Some", null );
                    break;
                case PermitAll:
                    session.getPrivacyListManager().setDefaultList( "Qnext Permit All" );
                    session.getPrivacyListManager().setActiveList( "Qnext Permit All", null );
                    break;
                case PermitSome:
                    session.getPrivacyListManager().setDefaultList( "Qnext Permit Some" );
                    session.getPrivacyListManager().setActiveList( "Qnext Permit Some", null );
                    break;
                default:
                    break;
            }

        } catch (AccountException ex) {
            // The failed mode is dropped and the previous one restored, so a later request for the
            // same mode is not refused as unchanged; the error is logged, not rethrown.
            this.currentMode = previousMode;
            logError( LogModule.XMPP_CL, ex );
        }

    }

    /**
     * Once initialized, the mode messages queued before are applied when a privacy list is in
     * place; a message asking for the current mode is dropped.
     */
    @Override
    public void onListUpdated() {
        if (!isActive()) {
            return;
        }
        // Copying and then clearing means each queued message is replayed at most once, even if
        // onListUpdated runs again.
        List<PermitModeMessage> queued = new ArrayList<PermitModeMessage>( pendingModeEvents );
        pendingModeEvents.clear();
        for (PermitModeMessage message : queued) {
            // Compared with currentMode at replay time, which each applied message updates. Queued
            // DenyAll, DenyAll applies the first and skips the second, which avoids the
            // IllegalStateException in onPresenceEvent.
            if (message.getPermitMode() != currentMode) {
                onPresenceEvent( message );
            }
        }
    }

    @Override
    public void initialize() {
        // 4 is the only value isActive accepts; no shown code sets activeState back.
        activeState = 4;
    }

    private boolean isActive() {
        return activeState == 4;
    }
}
