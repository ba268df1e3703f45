/*
 * Runs one switchboard conversation over an MsnConnection that reports its events back to this
 * object. attach stores the server, cookie and session id and builds the connection, connect opens
 * it, and onOpened sends the log-on. The successful USR or ANS reply in onCommand sets joined,
 * calls the held invitees and flushes the outbox. Text messages sent are kept by transaction id in
 * unacknowledged until ACK or NAK. Incoming MSG payloads are parsed and routed by content type to
 * events on the owner.
 */
package com.zalrelix.eim.service.msn.impl;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.invitation.FileTransferInvitation;
import com.zalrelix.eim.service.invitation.InvitationFactory;
import com.zalrelix.eim.service.invitation.InvitationMessage;
import com.zalrelix.eim.service.messenger.Transfer;
import com.zalrelix.eim.service.messenger.notification.NotificationMessage;
import com.zalrelix.eim.service.messenger.notification.SessionClosedNotification;
import com.zalrelix.eim.service.messenger.notification.SessionInvitedNotification;
import com.zalrelix.eim.service.messenger.notification.SessionOpenedNotification;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServerConfig;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.CommandReader;
import com.zalrelix.eim.service.msn.command.MsnCommand;
import com.zalrelix.eim.service.msn.command.ParamCommand;
import com.zalrelix.eim.service.msn.command.request.AnswerCommand;
import com.zalrelix.eim.service.msn.command.request.AuthSimpleCommand;
import com.zalrelix.eim.service.msn.command.request.CallCommand;
import com.zalrelix.eim.service.msn.data.FileTransferRequest;
import com.zalrelix.eim.service.msn.exception.MessageException;
import com.zalrelix.eim.service.msn.exception.NetworkException;
import com.zalrelix.eim.service.msn.exception.QueryUpdateException;
import com.zalrelix.eim.service.msn.notification.IncomingPacket;
import com.zalrelix.eim.service.msn.notification.NudgeNotification;
import com.zalrelix.eim.service.msn.notification.QueryParams;
import com.zalrelix.eim.service.msn.notification.TextStyle;
import com.zalrelix.eim.service.msn.notification.TypingNotification;
import com.zalrelix.eim.service.msn.protocol.command.EIMCommandError;
import com.zalrelix.eim.service.msn.protocol.message.MsnMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A switchboard session: a chat with one or more contacts on a switchboard server. The session
 * logs on with the cookie the notification server gave (USR for a session of the user's own, ANS
 * for an invitation), then invites contacts (CAL), sends messages and hears who joins and leaves.
 * Output given before the log-on completes is sent once it has.
 */
class Switchboard implements Session, MsnConnection.Owner {

    /** Contacts invited before the session was up */
    private final Set<UidUser> invitees = new CopyOnWriteArraySet<UidUser>();
    /**
     * Contacts now in the session: IRO and JOI add them and BYE removes them; when the last one
     * leaves, the session disconnects.
     */
    private final Set<UidUser> contacts = new CopyOnWriteArraySet<UidUser>();
    /**
     * Extra command listeners; each one whose command name matches gets the command before the
     * session's own handling.
     */
    private final Set<BaseCommand> handlers = new CopyOnWriteArraySet<BaseCommand>();
    private final List<Transfer> transfers = new CopyOnWriteArrayList<Transfer>();
    /**
     * Text messages sent but not yet answered, keyed by request transaction id; its monitor also
     * guards the send in flush.
     */
    private final Map<Integer, MsnMessage> unacknowledged = new ConcurrentHashMap<Integer, MsnMessage>();
    /**
     * Messages waiting for the log-on; flush drains them in the order they were added.
     */
    private final java.util.Queue<NotificationMessage> outbox = new java.util.concurrent.ConcurrentLinkedQueue<NotificationMessage>();
    private final NotificationSession owner;
    private volatile MsnConnection connection;
    private volatile UidUser inviter;
    /**
     * Sent as the credential in USR or as the cookie in ANS.
     */
    private volatile String cookie;
    /**
     * Nonzero makes onOpened answer with ANS, zero makes it log on with USR.
     */
    private volatile int sessionId;
    private final boolean conference;
    private volatile ConferenceUid conferenceUid;
    /**
     * Set by a successful USR or ANS reply and cleared by disconnect and onClosed; decides whether
     * calls and messages go out now or wait.
     */
    private volatile boolean joined;
    private volatile String displayName;
    /**
     * The USR or ANS built in onOpened, kept for getOutgoingPacket.
     */
    private volatile ParamCommand logOn;
    /**
     * The command send handled most recently, kept even if its write failed.
     */
    private volatile ParamCommand last;

    /**
     * A session asked for or offered; it connects once attach gave its server.
     *
     * @param conferenceUid the conversation of the session, or null for a new one
     */
    Switchboard(NotificationSession owner, ConferenceUid conferenceUid, boolean conference) {
        this.owner = owner;
        // Without a given conversation a new id is created, so every session has one from the
        // start.
        this.conferenceUid = conferenceUid != null ? conferenceUid
                : ContactManager.getInstance().createUidConference();
        this.conference = conference;
    }

    /**
     * @param inviter the contact who invited the user, or null for a session the user asked for
     * @param sessionId the session id to answer, 0 for a session of the user's own
     */
    void attach(String host, int port, UidUser inviter, String cookie, int sessionId) {
        this.inviter = inviter;
        this.cookie = cookie;
        this.sessionId = sessionId;
        // Reuses the notification connection's timeout and proxy, so the switchboard connection
        // uses the same network settings.
        IPropertiesConnection base = owner.getPresence().getConnection();
        // The connection is only built here; nothing is opened until connect.
        this.connection = new MsnConnection(owner, this, this, owner.getAccount(),
                new PropertiesConnection(host, port, base.getTimeOutMs(), base.getProxy()));
    }

    boolean isInvited(UidUser contact) {
        // True both for contacts already in the session and for those still held until the log-on
        // completes.
        return contacts.contains(contact) || invitees.contains(contact);
    }

    public ServerConfig getServerConfig() {
        return owner.getPresence();
    }

    public UidUser getUser() {
        return inviter;
    }

    public ConferenceUid getConferenceUid() {
        return conferenceUid;
    }

    public void setConferenceUid(ConferenceUid conferenceUid) {
        this.conferenceUid = conferenceUid;
    }

    public ServiceListener getStatusInfo() {
        return owner;
    }

    public Transfer[] getTransfers() {
        return transfers.toArray(new Transfer[0]);
    }

    public Set<UidUser> getContacts() {
        return contacts;
    }

    public boolean isContact(UidUser friend) {
        return contacts.contains(friend);
    }

    public boolean isConnected() {
        // Needs a finished log-on as well as an open connection, so an open connection still
        // waiting for the USR or ANS reply counts as not connected.
        return joined && connection != null && connection.isOpen();
    }

    /**
     * The log-on command of the session (USR or ANS).
     */
    public ParamCommand getOutgoingPacket() {
        return logOn;
    }

    public ParamCommand getLastPacket() {
        return last;
    }

    /**
     * Opens the connection and logs on; the log-on runs when the connection is open.
     */
    public void connect() {
        try {
            // Calling connect before attach fails like a network error, so callers see a single
            // failure path.
            if (connection == null) {
                throw new IOException("No switchboard server assigned");
            }
            connection.open();
        } catch (IOException e) {
            owner.fireFailed(new NetworkException("Switchboard connection failed", e));
            // After a failed open the session is removed from the owner, so it does not stay
            // registered.
            owner.removeSwitchboard(this);
        }
    }

    /**
     * The number of contacts in the session.
     */
    public int getState() {
        return contacts.size();
    }

    public void disconnect() {
        // Cleared first, so messages queued during the close wait in the outbox instead of being
        // sent.
        joined = false;
        if (connection != null) {
            connection.close();
        } else {
            // With no connection to close, the session is removed from the owner here directly.
            owner.removeSwitchboard(this);
        }
    }

    public void removeContact(UidUser friend) {
        contacts.remove(friend);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean processPacket(IncomingPacket packet, boolean justRegistered) {
        UidUser sender = packet.getSender();
        // Only three kinds are handled here: an invitation packet, a control message and a
        // datacast; anything else returns false, and dispatchPacket then records it.
        if (packet instanceof SessionInvitedNotification) {
            owner.fireSessionInvited(this, (SessionInvitedNotification) packet, sender);
            return true;
        }
        String type = packet.getContentType();
        if (type != null && type.startsWith("text/x-msmsgscontrol")) {
            owner.fireSessionOpened(this, sender);
            return true;
        }
        if (type != null && type.startsWith("text/x-msnmsgr-datacast")) {
            owner.fireSessionClosed(this, new SessionClosedNotification(1), sender);
            return true;
        }
        return false;
    }

    public void dispatchPacket(IncomingPacket packet) {
        if (!processPacket(packet, false)) {
            owner.record(packet, packet.getSender());
        }
    }

    /**
     * A handler hears the commands of its name that the session reads from then on.
     */
    public boolean registerHandler(BaseCommand handler, boolean justRegistering) {
        // Returns false when the handler is already registered, since the set keeps no duplicates.
        return handlers.add(handler);
    }

    public void unregisterHandler(BaseCommand handler) {
        handlers.remove(handler);
    }

    public boolean isConference() {
        return conference;
    }

    public void addInvitee(UidUser invitee) {
        synchronized (invitees) {
            // The lock makes the joined check and the add one step with onCommand's update, so an
            // invitee is either held for the log-on or called now.
            if (joined) {
                call(invitee);
            } else {
                invitees.add(invitee);
            }
        }
    }

    private void call(UidUser invitee) {
        CallCommand command = new CallCommand(owner.getAccount());
        command.setCallId(invitee.getName());
        send(command);
    }

    public void sendMessage(String text) {
        queueMessage(new MsnMessage(text));
    }

    public void sendStyledMessage(TextStyle text) {
        queueMessage(new MsnMessage(text));
    }

    public void sendNotification(TypingNotification typing) {
        queueMessage(typing);
    }

    public void sendNudge(NudgeNotification nudge) {
        queueMessage(nudge);
    }

    /**
     * Queues the message; it is sent now when the session is up, else once it is.
     */
    void queueMessage(NotificationMessage message) {
        // Added even when joined, so every message goes out through flush in a single order.
        outbox.add(message);
        if (joined) {
            flush();
        }
    }

    private void send(ParamCommand command) {
        // Set before the write, so getLastPacket shows the command even when the write fails.
        last = command;
        try {
            if (connection == null) {
                throw new IOException("Switchboard not assigned yet");
            }
            connection.send(command);
        } catch (IOException e) {
            // Write failures are reported rather than thrown, so flush goes on with the next
            // request.
            owner.fireFailed(new NetworkException("Switchboard write failed", e));
        }
    }

    private void flush() {
        // acknowledged text messages are remembered by transaction id until ACK or NAK
        NotificationMessage message;
        // Each pass takes from the outbox first and only then from the connection's own queue; the
        // loop ends when both polls return null.
        while ((message = outbox.poll()) != null || (message = connection.getQueue().poll()) != null) {
            // One message may expand into several requests, all built on the connection's current
            // queue.
            for (ParamCommand request : message.buildRequests(connection.currentQueue())) {
                // send gives the transaction id; the lock holds off its ACK or NAK until it is stored
                synchronized (unacknowledged) {
                    send(request);
                    if (message instanceof MsnMessage) {
                        // Only MsnMessage instances are tracked; other notifications get no entry,
                        // so an ACK or NAK for them finds nothing.
                        unacknowledged.put(request.getTransactionId(), (MsnMessage) message);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- connection events

    public void onOpened(MsnConnection c) {
        // The login name is read when the connection opens, so a change made before then is used.
        String login = owner.getProfile().getLoginName();
        // For example, attach with session id 12345 leads to ANS with that id and the cookie,
        // while attach with 0 leads to USR with the cookie as credential.
        if (sessionId != 0) {
            AnswerCommand answer = new AnswerCommand(c.currentQueue());
            answer.setSessionId(login);
            answer.setCookie(cookie);
            answer.setResponseType(sessionId);
            logOn = answer;
        } else {
            AuthSimpleCommand usr = new AuthSimpleCommand(c.currentQueue());
            usr.setPrincipal(login);
            usr.setCredential(cookie);
            logOn = usr;
        }
        send(logOn);
    }

    public void onCommand(MsnConnection c, BaseCommand command, MsnCommand answered) throws IOException {
        String name = command.getCommandName();
        // Every matching handler runs, and more than one can match; the session's own handling
        // below follows either way.
        for (BaseCommand handler : handlers) {
            if (name.equals(handler.getCommandName())) {
                CommandReader.execute(handler, command, c);
            }
        }
        // USR counts as a successful log-on whatever its parameters, ANS only when its first
        // parameter is OK.
        if ("USR".equals(name) || ("ANS".equals(name) && "OK".equals(command.getParam(0)))) {
            synchronized (invitees) {
                joined = true;
            }
            owner.fireInvitationStarted(this);
            // The lock is released before this loop; with joined now true, addInvitee calls
            // directly and no longer adds to the set.
            for (UidUser invitee : invitees) {
                call(invitee);
            }
            // Cleared so that each held contact is called just once.
            invitees.clear();
            flush();
        } else if ("IRO".equals(name) || "JOI".equals(name)) {
            // IRO trid n total email name; JOI email name
            UidUser user = ContactManager.getInstance().createUidUser("IRO".equals(name) ? command.getParam(2)
                    : command.getParam(0));
            // A user already present is not added twice, but the event still fires.
            contacts.add(user);
            owner.fireInvitationReceived(this, user);
        } else if ("BYE".equals(name)) {
            UidUser user = ContactManager.getInstance().createUidUser(command.getParam(0));
            contacts.remove(user);
            owner.fireInvitationResponded(this, user);
            // When the last contact leaves, the session closes for the user too.
            if (contacts.isEmpty()) {
                disconnect();
            }
        } else if ("ACK".equals(name)) {
            synchronized (unacknowledged) {
                // An ACK only drops the stored message; no event is fired for delivery.
                unacknowledged.remove(command.getTransactionId());
            }
        } else if ("NAK".equals(name)) {
            MsnMessage message;
            synchronized (unacknowledged) {
                message = unacknowledged.remove(command.getTransactionId());
            }
            // A NAK that finds no stored message, such as one for an untracked request, is
            // ignored.
            if (message != null) {
                owner.fireFailed(new MessageException("Message not delivered", message));
            }
        } else if ("MSG".equals(name) && command.getPayload() != null) {
            // An MSG without a payload falls through unhandled.
            received(command);
        }
    }

    private void received(BaseCommand command) {
        // The first parameter of MSG is taken as the sender's address.
        UidUser sender = ContactManager.getInstance().createUidUser(command.getParam(0));
        IncomingPacket packet = QueryParams.parse(command.getPayload());
        if (packet instanceof SessionInvitedNotification) {
            owner.fireSessionInvited(this, (SessionInvitedNotification) packet, sender);
            return;
        }
        String type = packet.getContentType();
        // A packet with no content type, from either the header or its class, is dropped without
        // being recorded.
        if (type == null) {
            return;
        }
        if (type.startsWith("text/x-msmsgscontrol")) {
            owner.fireSessionOpened(this, sender);
        } else if (type.startsWith("text/x-msnmsgr-datacast")) {
            owner.fireSessionClosed(this, new SessionClosedNotification(1), sender);
        } else if (type.startsWith("text/x-msmsgsinvite")) {
            // Invitations need the raw text, so the payload is decoded again as UTF-8 instead of
            // being read from the parsed packet.
            invited(new String(command.getPayload(), StandardCharsets.UTF_8), sender);
        } else {
            owner.record(packet, sender);
        }
    }

    /**
     * An invitation, its answer or its cancellation; a file offered is handed to the user.
     */
    private void invited(String message, UidUser sender) {
        // The invitation body starts after the first blank line: its index plus 4 skips the CRLF
        // CRLF. With no blank line, indexOf gives -1 and parsing starts at index 3.
        InvitationMessage invitation = InvitationFactory.parse(message.substring(message.indexOf("\r\n\r\n") + 4));
        if (invitation != null) {
            invitation.received(connection, sender);
            // Only an INVITE for a file starts a transfer request; other invitation commands only
            // reach the invitation through received.
            if (invitation instanceof FileTransferInvitation && "INVITE".equals(invitation.getCommand())) {
                owner.fireTransferStarted(new FileTransferRequest(owner, connection, (FileTransferInvitation) invitation, sender));
            }
            // flush also drains the connection's queue, so anything queued there while handling
            // the invitation goes out now.
            flush();
        }
    }

    public void onServerError(MsnConnection c, EIMCommandError error, MsnCommand answered) {
        owner.fireFailed(new QueryUpdateException(error, answered));
    }

    public void onClosed(MsnConnection c) {
        // The owner drops the session before its listeners hear that it ended.
        joined = false;
        owner.removeSwitchboard(this);
        owner.fireInvitationEnded(this);
    }

    public void onError(MsnConnection c, Throwable error) {
        // Only I/O errors are wrapped as NetworkException; any other Throwable is passed on as it
        // is.
        owner.fireFailed(error instanceof IOException ? new NetworkException("Switchboard error", error) : error);
    }
}
