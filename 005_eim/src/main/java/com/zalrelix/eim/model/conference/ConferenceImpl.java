/*
 * Keeps the client-side state of one conference: its lifecycle status, the participant map, the
 * optional invited set, the merged attributes and at most one pending invite. Network events enter
 * through dispatchEvent, which picks a handler by event type. The handlers move the status through
 * changeStatus, keep participants current through updateParticipantStatus, and pass status,
 * message and system events to listeners through ListenerNotifier. Public calls check the current
 * status, update local state, then send a ConferenceRequest carrying a snapshot of attributes,
 * participants and invited users through the manipulator's sendEvent. An invite set while
 * Connecting is held until the Connected event flushes it.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.conference.EIMEventConference;
import com.zalrelix.eim.conference.EIMEventConferenceMessage;
import com.zalrelix.eim.conference.EIMEventConferenceStatus;
import com.zalrelix.eim.conference.EIMEventConferenceSystem;
import com.zalrelix.eim.conference.EIMExceptionConference;
import com.zalrelix.eim.conference.EIMExceptionConferencePermission;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.conference.IEIMConference;
import com.zalrelix.eim.conference.IEIMListenerConference;
import com.zalrelix.eim.conference.IEIMManipulatorConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.ListenerRegistry;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class ConferenceImpl implements IEIMConference {

    // debug control

    static final boolean debugEnabled = EIMLogger.getInstance().canLogInfo(EIMLogger.LogModule.CONF);

    // permanent data

    private final ConferenceManipulator manager;
    /**
     * Events whose uid differs are rejected in dispatchEvent, and its name is the conference id in
     * every event sent to listeners.
     */
    private final ConferenceUid          conferenceUid;
    /**
     * Also holds the client that is passed to each listener callback and whose service uid
     * addParticipant checks.
     */
    private final ListenerNotifier       listenerNotifier;

    // participant list

    private final Map<UidUser, ParticipantState> participants;
    /**
     * Null when the caps lack ConferenceStoreInvited. Every invited-list helper then does nothing,
     * copyInvited returns null, and toString leaves the list out.
     */
    private final Set<UidUser>                   invitedUids;


    // conference status

    private EIMStatusConference status = EIMStatusConference.Created;
    /**
     * Guards status. changeStatus and getStatus both lock it, and disconnectConference holds it
     * across its read and change so no other transition can come between them.
     */
    private final Object statusLock = new Object();

    // properties

    private final ConferenceAttributes properties;

    // invite

    private final Object          pendingInviteLock = new Object();
    /**
     * At most one pending invite exists, so a second setPendingInvite replaces the first.
     */
    private       PendingInvite   pendingInvite     = null;

    final ConferenceUid getConferenceUid() { return conferenceUid; }
    public final IEIMManipulatorConference getManipulator() { return manager; }

    /**
     * A null attribute object becomes an empty one. Only RequestCreate starts in Connecting; any
     * other type stays Created until an event moves it, for example an invite event moves it to
     * Invited.
     */
    ConferenceImpl(IClient client, ConferenceManipulator manager, ConferenceUid conferenceUid, ConferenceAttributes properties, EIMTypeConference type) {
        if (null == client) throw new NullPointerException("client");
        if (null == manager) throw new NullPointerException("manager");
        if (null == conferenceUid) throw new NullPointerException("uidConference");

        this.manager       = manager;
        this.conferenceUid = conferenceUid;
        this.properties    = null != properties ? properties : new ConferenceAttributes();
        listenerNotifier   = new ListenerNotifier(client);

        this.participants = new LinkedHashMap<>(4);

        if (true == manager.getCaps().isSupported(IEIMCaps.Cap.ConferenceStoreInvited))
            this.invitedUids = new LinkedHashSet<>(1);
        else
            this.invitedUids = null;

        if (type == EIMTypeConference.RequestCreate) changeStatus(EIMStatusConference.Connecting);
    }

    @Override
    public final String toString() {
        // copyProperties gives null for empty attributes, so an empty conference prints
        // "properties:null".
        return "'Conference' : uid=" + this.conferenceUid
            + ", status="  + this.status
            + ", properties:" + copyProperties()
            + DbgEx.toString(", listParticipant:", this.participants, 0)
            + (null != this.invitedUids?DbgEx.toString(", listInvitedPending:", this.invitedUids, 0):"")
        ;
    }

    // participants

    private ParticipantState getParticipant(UidUser uid) { synchronized (this.participants) {return this.participants.get(uid);} }

    /**
     * Used for statuses that neither add, create nor remove a participant, so such a status for an
     * unknown user throws.
     */
    private ParticipantState requireParticipant(UidUser uid) throws EIMExceptionConference {
        ParticipantState ps = getParticipant(uid);
        if (null == ps) throw new EIMExceptionConference("No participant: " + uid);
        return ps;
    }

    /**
     * Throws when the uid is absent, so a closing status for someone who never joined fails unless
     * updateParticipantStatus has rewritten it first.
     */
    private ParticipantState removeParticipant(UidUser uid) throws EIMExceptionConference {
        synchronized (this.participants) {
            ParticipantState ps = this.participants.remove(uid);
            if (null == ps) throw new EIMExceptionConference("No participant for remove " + uid);
            if (debugEnabled) log("Remove participant " + ps);
            return ps;
        }
    }

    private boolean hasParticipant(UidUser uid) { synchronized (this.participants) {return this.participants.containsKey(uid);} }

    /**
     * Returns a copy, so callers can iterate it or put it into a request without holding the
     * participants lock.
     */
    private Set<UidUser> listParticipantUids() {
        synchronized (this.participants) {
            return new LinkedHashSet<>(this.participants.keySet());
        }
    }

    /**
     * A user who joins leaves the invited set. getParticipant locks the same monitor again, which
     * is allowed because Java monitors are reentrant.
     */
    private ParticipantState addParticipant(UidUser uid) throws EIMExceptionConference {
        if (null == uid) throw new NullPointerException("uidParticipant");

        synchronized (this.participants) {
            ParticipantState ps = getParticipant(uid);
            if (null == ps) {
                ps = new ParticipantState(uid);
                ((Map) this.participants).put(uid, ps);
                if (debugEnabled) log("Add participant " + ps);

                // Runs while the participants lock is held, so the lock order here is participants
                // first, then invitedUids.
                removeInvited(uid);
            } else {
                // only uid service 50 accepts adding an already existing participant
                if (this.listenerNotifier.client.getIdent().getUidService() != 50)
                    throw new EIMExceptionConference("Participant already exists " + uid);
            }
            return ps;
        }
    }

    // properties

    private void           updateProperties(ConferenceAttributes props) {
        // A null argument leaves the attributes unchanged. Otherwise the new values are merged
        // into the existing object under its own monitor rather than replacing it.
        if (null != props) {
            synchronized (this.properties) {
                this.properties.merge(props);
                if (debugEnabled) log("Update properties: " + this.properties);
            }
        }
    }

    /**
     * Empty attributes yield null, so requests and toString carry null rather than an empty
     * object.
     */
    private ConferenceAttributes    copyProperties() { return this.properties.isEmpty()?null:this.properties.clone(); }

    // list invited

    private void addInvited(UidUser uid) {
        // The null check comes before the disabled-store return, so a null uid throws even when
        // invited users are not stored.
        if (null == uid) throw new NullPointerException("uidInvited");
        if (null == this.invitedUids) return;

        synchronized (this.invitedUids) {
            boolean f = ((Set) this.invitedUids).add(uid);
            if (debugEnabled) {
                if (f) log("Add invited: " + uid);
                else log("User already invited: " + uid);
            }

        }
    }

    private void addInvitedAll(Set<UidUser> listInvited) {
        if (null == listInvited) throw new NullPointerException("list invited");
        if (null == this.invitedUids) return;

        synchronized (this.invitedUids) {
            // addInvited locks the same set again; reentrancy lets the whole batch be added under
            // one hold.
            for (UidUser uid : (Set<UidUser>) (Set) listInvited) addInvited(uid);
        }
    }

    /**
     * Null when invited users are not stored, so outgoing requests then carry no invited list.
     */
    private Set<UidUser> copyInvited() {
        if (null == this.invitedUids) return null;
        synchronized (this.invitedUids) { return new LinkedHashSet<>(this.invitedUids); }
    }

    /**
     * Returns true only if the uid was in the set. With the store disabled it is always false, so
     * the rejection rewrite in updateParticipantStatus never applies.
     */
    private boolean removeInvited(UidUser uid) {
        if (null == uid) throw new NullPointerException("uidInvited");
        if (null == this.invitedUids) return false;
        synchronized (this.invitedUids) {
            boolean f = this.invitedUids.remove(uid);
            if (debugEnabled) {
                if (f) log("Remove invited: " + uid);
                else log("User is not in invited list: " + uid);
            }
            return f;
        }
    }

    private void clearInvited() {
        if (null == this.invitedUids) return;
        synchronized (this.invitedUids) {
            if (this.invitedUids.size() > 0) {
                if (debugEnabled) log("Remove all invited " + this.invitedUids.size());
                this.invitedUids.clear();
            }
        }
    }

    // pending invite

    final void setPendingInvite(Set<String> listUsername, IMessage message) {
        // Allowed only while Connecting; any other status throws IllegalStateException.
        checkStatus("Set Invite users on connected state", EIMStatusConference.Connecting);
        synchronized (this.pendingInviteLock) { this.pendingInvite = new PendingInvite(listUsername, message); }
    }

    private void clearPendingInvite() { synchronized (this.pendingInviteLock) { this.pendingInvite = null; } }

    /**
     * invite runs while pendingInviteLock is held and sends a network request. Permission and
     * network errors are logged. Any other exception from invite propagates before
     * clearPendingInvite runs, and the pending invite stays set.
     */
    private void flushPendingInvite() {
        synchronized (this.pendingInviteLock) {
            if (null != this.pendingInvite) {
                try {
                    invite(this.pendingInvite.invitedUids, this.pendingInvite.message);
                } catch (EIMExceptionConferencePermission ep) {
                    EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.CONFMAN, "Error while inviting users on connected", ep);
                } catch (EIMExceptionNet en) {
                    EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.CONFMAN, "Error while inviting users on connected", en);
                }
                // Cleared after the attempt whether or not it succeeded, so a failed invite is not
                // retried.
                clearPendingInvite();
            }
        }
    }

    // state

    private void checkStatus(String action, EIMStatusConference expected) throws IllegalStateException {
        EIMStatusConference statusCurrent = getStatus();
        if (statusCurrent != expected) throw new IllegalStateException("Cannot perform " + action + " on status " + statusCurrent);
    }

    /**
     * Returns the previous status. Asking for the current status only logs a warning and returns
     * it without checking the table, so repeating a transition such as Connected to Connected
     * never throws.
     */
    private EIMStatusConference changeStatus(EIMStatusConference statusNew) {
        synchronized (this.statusLock) {
            EIMStatusConference statusOld = this.status;

            if (statusNew == statusOld) {
                if (debugEnabled) EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CONF, "Status is not changed: " + statusNew);
                return statusOld;
            }

            boolean canChange;
            // Each target lists the statuses it may be entered from. Disconnecting is allowed only
            // from Connected or Connecting, so disconnecting a Created conference throws, and
            // Created can never be entered again.
            switch (statusNew) {
                case Created:       canChange = false; break;
                case Invited:       canChange =  statusOld == EIMStatusConference.Created; break;
                case Rejected:      canChange =  statusOld == EIMStatusConference.Invited; break;
                case Connecting:    canChange =  statusOld == EIMStatusConference.Invited
                                              || statusOld == EIMStatusConference.Created; break;
                case Connected:     canChange =  statusOld == EIMStatusConference.Connecting
                                              || statusOld == EIMStatusConference.Invited; break;
                case Disconnecting: canChange =  statusOld == EIMStatusConference.Connected
                                              || statusOld == EIMStatusConference.Connecting; break;
                case Disconnected:  canChange =  statusOld == EIMStatusConference.Connected
                                              || statusOld == EIMStatusConference.Connecting
                                              || statusOld == EIMStatusConference.Disconnecting; break;
                // Any other enum constant is refused as unknown.
                default:
                    throw new IllegalArgumentException("Unknown status: " + statusNew);
            }

            // A refused transition throws before the field is written, so the old status stays in
            // place.
            if (false == canChange) throw new IllegalStateException("Cannot change status " + statusOld + " -> " + statusNew);
            this.status = statusNew;

            if (debugEnabled) log("Change main status of: " + statusOld + " -> " + statusNew);
            return statusOld;
        }
    }

    // message codecs

    private StatusMessage convertMessage(IMessage msg) { return this.manager.encodeHtml(msg); }
    /**
     * The Html pair handles chat messages in sendMessage and handleMessage. The Plain pair handles
     * invite, response, status and system texts.
     */
    private IMessage createMessage(UidUser uidFrom, StatusMessage dataMessage) {
        return this.manager.decodeHtml(uidFrom, dataMessage);
    }
    private StatusMessage convertToDataMessage(IMessage msg) {
        return this.manager.encodePlain(msg);
    }
    private IMessage toIMessage(UidUser uidFrom, StatusMessage dataMessage) {
        return this.manager.decodePlain(uidFrom, dataMessage);
    }

    /**
     * The prefix names the conference uid and the owner, so traces from several conferences can be
     * told apart.
     */
    private void log(String message) {
        if (debugEnabled) {
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CONF, "[" + this.conferenceUid + '/' + this.manager.getOwner() + "] " + message);
        }
    }

    // network interaction

    private void sendRequest(ConferenceRequest request) throws EIMExceptionNet {
        if (debugEnabled) log("Send event: " + request);
        this.manager.sendEvent(request);
    }

    // receive events from network



    final void dispatchEvent(Conference cec) throws EIMExceptionConference {
        // The uid is checked before anything is touched, so a misrouted event changes no state.
        if (false == cec.getUid().equals(this.conferenceUid))
            throw new IllegalArgumentException("Receive event for not this conference " + this.conferenceUid + ": " + cec);

        // Unrecognised event classes fall through to IllegalArgumentException.
        if (cec instanceof ConferenceInviteEvent)               handleInvite(   (ConferenceInviteEvent ) cec );
        else if (cec instanceof ConferenceConnect)              handleConnected((ConferenceConnect     ) cec );
        else if (cec instanceof ConferenceFailedEvent)          handleFailed(   (ConferenceFailedEvent ) cec );
        else if (cec instanceof ConferenceDisconnectEvent)      handleClosed(   (ConferenceDisconnectEvent) cec );
        else if (cec instanceof ConferenceMessageEvent)         handleMessage(  (ConferenceMessageEvent) cec );
        else if (cec instanceof ConferenceStatus)               handleStatus(   (ConferenceStatus) cec );
        else if (cec instanceof ConferenceSystemErrorEvent)     handleSystemMessage((ConferenceSystemErrorEvent) cec );
        else throw new IllegalArgumentException("Invalid event type: " + cec.getClass());
    }

    /**
     * The status changes first, so getStatus gives the new value when the owner's own entry is
     * updated. Errors from the owner's update propagate. Errors for listed participants are logged
     * per user, so one bad entry does not stop the rest. Listed users already present are skipped,
     * and users not present are added as Connected.
     */
    private void applyState(EIMStatusConference status, ConferenceAttributes properties, Set listParticipants, Set listInvited, IMessage messageInvite, UidUser uidFrom) throws EIMExceptionConference {
        changeStatus(status);
        updateProperties(properties);
        updateParticipantStatus(this.manager.getOwner(), getStatus(), messageInvite, uidFrom);

        if (null != listParticipants) {
            for (Object o : listParticipants) {
                UidUser uid = (UidUser) o;
                try {
                    if (false == hasParticipant(uid)) updateParticipantStatus(uid, EIMStatusConference.Connected, null, uidFrom);
                    else if (debugEnabled) log("Participant already exist: " + uid);
                } catch (EIMExceptionConference e) { EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.CONFMAN, e); }
            }
        }

        if (null != listInvited && listInvited.size() > 0) addInvitedAll(listInvited);
    }

    /**
     * With autoAccept the inviter counts as a participant. When the event has no participant set,
     * a new one is made, sized 1 for that case.
     */
    private void handleInvite(ConferenceInviteEvent cec) throws EIMExceptionConference {
        boolean        autoAccept = cec.getAutoAccept();
        Set            listPrt    = cec.getParticipants();

        if (null == listPrt) listPrt = new LinkedHashSet<>(autoAccept?1:0);

        UidUser        uidFrom    = cec.getInviter();

        if (autoAccept) {
            // When the event supplies a set, this adds the inviter to the event's own set.
            if (false == listPrt.contains(uidFrom)) listPrt.add(uidFrom);
        }

        Set                  listI  = cec.getInvitedUsers();
        // The invite text is decoded with the plain codec as sent by the inviter.
        IMessage invitedMessage = toIMessage(uidFrom, cec.getMessage());

        applyState(EIMStatusConference.Invited, cec.getAttributes(), listPrt, listI, invitedMessage, uidFrom);
    }

    /**
     * Removing the owner changes the event's own set. The pending invite is flushed only after the
     * status is Connected, because invite requires Connected.
     */
    private void handleConnected(ConferenceConnect cec) throws EIMExceptionConference {
        Set     listPrt = cec.getUsers();
        UidUser me      = this.manager.getOwner();

        if (null != listPrt) listPrt.remove(me); // the owner's status is updated by applyState itself

        applyState(EIMStatusConference.Connected, cec.getAttributes(), listPrt, null, null, null);
        flushPendingInvite();
    }

    private void handleClosed(ConferenceDisconnectEvent cec) throws EIMExceptionConference {
        if (debugEnabled) log("Closed because of " + cec.getReason());
        // When the owner is a participant, this also reports the owner as Disconnected to
        // listeners. handleFailed below changes only the conference status. Both throw if the
        // current status cannot move to Disconnected, e.g. from Invited.
        changeStatus(EIMStatusConference.Disconnected);
        if (hasParticipant(this.manager.getOwner()))
            updateParticipantStatus(this.manager.getOwner(), EIMStatusConference.Disconnected, null, null);
        // Invited users and any held invite are dropped because the conference has ended.
        clearInvited();
        clearPendingInvite();
    }

    private void handleFailed(ConferenceFailedEvent cec) throws EIMExceptionConference {
        if (debugEnabled) log("Failed because of " + cec.getReason());
        changeStatus(EIMStatusConference.Disconnected);
        clearInvited();
        clearPendingInvite();
    }

    /**
     * Throws IllegalStateException unless Connected, and EIMExceptionConference for a sender who
     * is not a participant. The owner's own echoed message is dropped without notifying listeners.
     */
    private void handleMessage(ConferenceMessageEvent cme) throws EIMExceptionConference {
        checkStatus("Receive message", EIMStatusConference.Connected);

        UidUser from = cme.getUserFrom();
        if (false == hasParticipant(from)) throw new EIMExceptionConference("Receive message from non-participant user " + from);
        if (this.manager.getOwner().equals(from)) {
            if (debugEnabled) EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CONF, "Skipping own conference message : " + cme.getMessage());
            return;
        }

        // Chat bodies use the html codec, unlike status and invite texts.
        IMessage           msg = createMessage(cme.getUserFrom(), cme.getMessage());
        EIMEventConferenceMessage event = new EIMEventConferenceMessage(this.conferenceUid.getName(), msg);
        this.listenerNotifier.notifyMessage(event);
    }

    /**
     * The first block rewrites one case. For example, an invited user who never joined and is
     * reported Disconnected is removed from the invited set and handled as Rejected. Connected
     * adds the user or keeps the existing entry. An invite action builds a state object that is
     * never stored, so its old status is always Created. A closed status removes the entry. Any
     * other status needs an existing entry.
     */
    private void updateParticipantStatus(UidUser uid, EIMStatusConference statusNew, IMessage message, UidUser uidInitiator) throws EIMExceptionConference {

        if (statusNew.isInviteAction() || statusNew.isClosed()) {
            if (true == removeInvited(uid) && statusNew == EIMStatusConference.Disconnected && false == hasParticipant(uid)) {
                if (false == uid.equals(this.manager.getOwner())) {
                    // an invited user who disconnects without having joined is reported as a rejection
                    if (debugEnabled) EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CONF, "Receive status " + statusNew + " for invited user which is not participant: " + uid);
                    statusNew = EIMStatusConference.Rejected;
                }
            }
        }

        ParticipantState ps;
        if (statusNew == EIMStatusConference.Connected) ps = addParticipant(uid);
        else if (statusNew.isInviteAction()) {
            if (true  == hasParticipant(uid)) throw new EIMExceptionConference("Cannot receive status " + statusNew + " for connected participant " + uid);
            ps = new ParticipantState(uid);
        }
        else if (statusNew.isClosed())       ps = removeParticipant(uid);
        else ps = requireParticipant(uid);

        // swapStatus is synchronized on the participant, so the read and the write are atomic. If
        // the status did not change, no event is sent.
        EIMStatusConference statusOld = ps.swapStatus(statusNew);
        if (statusOld == statusNew) return; // state already ok, ignore

        if (debugEnabled) log("Update status " + uid + " " + statusOld + " -> " + statusNew);

        // The initiator name is passed only when one is known; handleStatus always passes null.
        EIMEventConferenceStatus cse = new EIMEventConferenceStatus(this.conferenceUid.getName(), uid.getName(), statusOld, statusNew, null, message, null != uidInitiator?uidInitiator.getName():null);
        this.listenerNotifier.notifyStatus(cse);
    }

    /**
     * Internal statuses and statuses about the owner throw IllegalArgumentException. The owner's
     * status changes only through applyState, responseInvite and handleClosed.
     */
    private void handleStatus(ConferenceStatus cstatus) throws EIMExceptionConference {
        UidUser                uid = cstatus.getUser();
        EIMStatusConference status = cstatus.getStatus();

        if (status.isInternal()) throw new IllegalArgumentException("Invalid status: " + cstatus);

        if (uid.equals(this.manager.getOwner())) throw new IllegalArgumentException("Cannot fire event for owner " + cstatus);

        IMessage message = toIMessage(uid, cstatus.getMessage());
        updateParticipantStatus(uid, status, message, null);
    }

    /**
     * Requires Connected. The body is decoded as if sent by the owner, because system notices have
     * no user sender.
     */
    private void handleSystemMessage(ConferenceSystemErrorEvent cse) throws EIMExceptionConference {
        checkStatus("Receive system message", EIMStatusConference.Connected);

        IMessage message = toIMessage(this.manager.getOwner(), cse.getBodyMessage());
        EIMEventConferenceSystem event = new EIMEventConferenceSystem(this.conferenceUid.getName(), cse.getSystemCode(), message);
        this.listenerNotifier.notifySystem(event);
    }

    @Override
    public void addListener(IEIMListenerConference l) {
        this.listenerNotifier.addListener(l);
    }

    @Override
    public void removeListener(IEIMListenerConference l) {
        this.listenerNotifier.removeListener(l);
    }

    @Override
    public String getUid() { return this.conferenceUid.getName(); }

    /**
     * Falls back to the uid name when no "Title" attribute exists.
     */
    @Override
    public String getTitle() { return this.properties.getOrDefault("Title", getUid()); }

    @Override
    public EIMStatusConference getStatus() { synchronized (this.statusLock) {return this.status;} }

    @Override
    public int getCountParticipant() { synchronized (this.participants) {return this.participants.size();} }

    /**
     * Works from a copy, so the array size and the iterator always match even if the map changes
     * meanwhile.
     */
    @Override
    public String[] getListParticipant() {
        Set                        s = listParticipantUids();
        String[] users = new String[s.size()];

        Iterator i = s.iterator();
        for (int k = 0; k < users.length; k++) {
            users[k] = ((UidUser) i.next()).getName();
        }
        return users;
    }

    /**
     * When the caps lack ConferenceInvite, accepting does nothing locally, and declining goes
     * through disconnectConference, which from Invited marks the conference Rejected and sends a
     * decline. Otherwise the status must be Invited and moves to Connecting or Rejected before the
     * request is built.
     */
    @Override
    public void responseInvite(boolean accepted, IMessage message) throws NullPointerException, IllegalStateException, EIMExceptionNet {
        if (false == this.manager.getCaps().isSupported(IEIMCaps.Cap.ConferenceInvite)) {
            if (false == accepted) disconnectConference();
            return;
        }

        checkStatus("Response invitation", EIMStatusConference.Invited);
        if (accepted) changeStatus(EIMStatusConference.Connecting);
        else changeStatus(EIMStatusConference.Rejected);

        StatusMessage dataMessage = convertToDataMessage(message);
        ConferenceInviteResponseRequest resp = new ConferenceInviteResponseRequest(getConferenceUid(), copyProperties(), listParticipantUids(), copyInvited(), dataMessage, accepted);
        try {
            sendRequest(resp);
        } finally {
            // In the finally block, so the owner's Rejected status reaches listeners even if
            // sending failed. The owner is named as the initiator.
            if (false == accepted) {
                try { updateParticipantStatus(this.manager.getOwner(), getStatus(), message, this.manager.getOwner());} catch (EIMExceptionConference e) { EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.CONFMAN, e); }
            }
        }
    }

    /**
     * Rejects a null or empty list, the owner's own username, and any status but Connected. Names
     * are turned into users by createUser, and current participants are skipped with an error
     * trace. Example: {"a","b"} with b already present invites only a, and {"b"} alone throws.
     */
    @Override
    public void invite(Set<String> listUsername, IMessage message) throws NullPointerException, IllegalArgumentException, EIMExceptionConferencePermission, EIMExceptionNet {
        if (null == listUsername) throw new NullPointerException("listUsername");
        if (listUsername.size() <= 0) throw new IllegalArgumentException("Empty listUsername");

        if (listUsername.contains(this.manager.getOwnerName())) throw new IllegalArgumentException("Cannot invite yourself " + this.manager.getOwner());

        checkStatus("Invite", EIMStatusConference.Connected);

        Set listPrt = listParticipantUids();

        Set listInvited = new LinkedHashSet<>();
        for (String username : listUsername) {
            UidUser uid = this.manager.createUser(username);
            if (true == listPrt.contains(uid)) {
                EIMLogger.getInstance().traceErr(EIMLogger.LogModule.CONF, "User already in conference: " + uid);
                continue;
            }

            listInvited.add(uid);
        }

        if (listInvited.size() <= 0) throw new IllegalArgumentException("All invited users are already in conference");

        // The invited users are stored before the send, so they stay listed even if the request
        // fails.
        addInvitedAll(listInvited);

        StatusMessage dataMessage = convertToDataMessage(message);
        // The request carries the participant snapshot taken before filtering, so it also reaches
        // the users already present.
        ConferenceInviteRequest iec = new ConferenceInviteRequest(getConferenceUid(), copyProperties(), listPrt, listInvited, dataMessage);
        sendRequest(iec);
    }

    /**
     * From Invited the conference becomes Rejected and a decline is sent; otherwise it becomes
     * Disconnecting and a leave request is sent. changeStatus throws IllegalStateException from
     * Created or Rejected. Network errors are only logged. Disconnected itself is set later by
     * handleClosed or handleFailed.
     */
    @Override
    public void disconnectConference() {
        boolean                        invite;
        EIMStatusConference statusCurrent;

        synchronized (this.statusLock) {
            statusCurrent = getStatus();
            invite        = statusCurrent == EIMStatusConference.Invited;
            if (invite)    changeStatus(EIMStatusConference.Rejected);
            else           changeStatus(EIMStatusConference.Disconnecting);
        }

        ConferenceRequest c;

        if (invite) c = new ConferenceInviteResponseRequest(getConferenceUid(), copyProperties(), listParticipantUids(), copyInvited(), null, false);
        else c = new ConferenceLeaveRequest(getConferenceUid(), copyProperties(), listParticipantUids(), copyInvited());

        try {
            sendRequest(c);
        } catch (EIMExceptionNet e) {
            EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.CONF, e);
        } finally {
            // The held invite is dropped even when sending fails, so it can never be flushed after
            // leaving.
            clearPendingInvite();
        }
    }

    /**
     * Only message type 0 is accepted, and the status must be Connected. At least one participant
     * other than the owner is needed: {owner} throws and {owner, a} sends. The participant list in
     * the request is a fresh snapshot taken after the lock is released.
     */
    @Override
    public void sendMessage(IMessage message) throws NullPointerException, IllegalArgumentException, IllegalStateException, EIMExceptionConference, EIMExceptionNet {
        if (null == message) throw new NullPointerException("message");
        if (message.getType() != 0) throw new IllegalArgumentException("Invalid message type: " + message);

        checkStatus("Send message", EIMStatusConference.Connected);
        synchronized (this.participants) {
            int countParticipants = this.participants.size();
            if (countParticipants <= 0) throw new EIMExceptionConference("No participants in conference");
            if (countParticipants == 1 && this.participants.containsKey(this.manager.getOwner())) throw new EIMExceptionConference("No other participants except owner in conference");
        }

        StatusMessage dataMessage = convertMessage(message);
        ConferenceSendRequest c = new ConferenceSendRequest(getConferenceUid(), copyProperties(), listParticipantUids(), dataMessage);
        sendRequest(c);
    }

    // status of a single participant
    private static final class ParticipantState {
        private final UidUser uid;
        private EIMStatusConference      status;

        ParticipantState(UidUser uid) {
            if (null == uid) throw new NullPointerException("uid");
            this.uid    = uid;
            this.status = EIMStatusConference.Created;
        }

        synchronized final EIMStatusConference swapStatus(EIMStatusConference nextStatus) {
            EIMStatusConference status = this.status;
            this.status = nextStatus;
            return status;
        }

        @Override
        public final String toString() { return "uid=" + this.uid + ", status=" + this.status; }
    }

    /**
     * Despite the field name, it holds usernames, which flushPendingInvite hands to invite as
     * given.
     */
    private static final class PendingInvite {
        private final Set<String> invitedUids;
        private final IMessage  message;

        PendingInvite(Set<String> invitedUids, IMessage message) {
            this.invitedUids = invitedUids;
            this.message  = message;
        }
    }

    /**
     * Each listener receives the stored client with the event. An exception from one listener is
     * logged and the remaining listeners still run. With no listeners a warning is logged and the
     * event is dropped.
     */
    private static final class ListenerNotifier extends ListenerRegistry {
        private final IClient client;

        private ListenerNotifier(IClient client) { this.client = client; }

        final void notifySystem(EIMEventConferenceSystem event) { notifyListeners(event); }
        final void notifyMessage(EIMEventConferenceMessage event) { notifyListeners(event); }
        final void notifyStatus(EIMEventConferenceStatus event) { notifyListeners(event); }

        private void notifyListeners(EIMEventConference event) {
            if (isEmpty()) {
                EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CONF, "Conference - No listeners");
                return;
            }
            if (debugEnabled) EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CONF, "Notify: " + event);
            Enumeration e = getListeners();
            while (e.hasMoreElements()) {
                Object l = e.nextElement();
                IEIMListenerConference ll = (IEIMListenerConference) l;
                try {
                    ll.onReceiveEvent(this.client, event);
                } catch (Exception ex) {
                    EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.CONF, "Exception in notifying listener", ex);
                }
            }
        }
    }
}
