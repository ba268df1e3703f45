/*
 * Runs the MSN service session of one account over a notification server connection and forwards
 * everything it learns to registered listeners. connect opens the connection; when it opens, VER
 * offers the protocol versions, the VER reply picks one and sends CVR, and the USR replies drive
 * signIn until USR OK, which queues the contact list request and the user's status, flushes them
 * and reports the session ready. Commands sent before that wait in the connection's queue, because
 * flush writes nothing until sign-in ends. Switchboard sessions are either requested with XFR and
 * kept by conversation until the server answers, or opened when a contact invites the user, and
 * each connects on the session's thread pool. Reply commands report contacts, groups and state
 * through the store methods, which keep counts and the SYN contact list and notify the listeners.
 */
package com.zalrelix.eim.service.msn.impl;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.picture.EIMPictureData;
import com.zalrelix.eim.service.invitation.Invitation;
import com.zalrelix.eim.service.invitation.InvitationReply;
import com.zalrelix.eim.service.listener.ConnectionListener;
import com.zalrelix.eim.service.listener.ContactListener;
import com.zalrelix.eim.service.listener.InvitationListener;
import com.zalrelix.eim.service.listener.RoutingListener;
import com.zalrelix.eim.service.listener.SessionListener;
import com.zalrelix.eim.service.listener.TransferStateListener;
import com.zalrelix.eim.service.messenger.Transfer;
import com.zalrelix.eim.service.messenger.notification.SessionClosedNotification;
import com.zalrelix.eim.service.messenger.notification.SessionInvitedNotification;
import com.zalrelix.eim.service.messenger.notification.SessionOpenedNotification;
import com.zalrelix.eim.service.msn.AliasKey;
import com.zalrelix.eim.service.msn.Availability;
import com.zalrelix.eim.service.msn.ClientSession;
import com.zalrelix.eim.service.msn.DisplayPicture;
import com.zalrelix.eim.service.msn.DisplayPictureListener;
import com.zalrelix.eim.service.msn.MsnListType;
import com.zalrelix.eim.service.msn.MsnSettings;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServerConfig;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.SessionProvider;
import com.zalrelix.eim.service.msn.client.ClientInfo;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnCommand;
import com.zalrelix.eim.service.msn.command.ParamCommand;
import com.zalrelix.eim.service.msn.command.request.AddContactCommand;
import com.zalrelix.eim.service.msn.command.request.AddGroupCommand;
import com.zalrelix.eim.service.msn.command.request.AddListCommand;
import com.zalrelix.eim.service.msn.command.request.AddToListCommand;
import com.zalrelix.eim.service.msn.command.request.AuthCommand;
import com.zalrelix.eim.service.addressbook.session.PassportTickets;
import com.zalrelix.eim.service.msn.command.request.ClientVersionCommand;
import com.zalrelix.eim.service.msn.command.request.RegisterCommand;
import com.zalrelix.eim.service.msn.command.request.RemoveContactCommand;
import com.zalrelix.eim.service.msn.command.request.RenameGroupCommand;
import com.zalrelix.eim.service.msn.command.request.SetPersonalPropertyCommand;
import com.zalrelix.eim.service.msn.command.request.SyncCommand;
import com.zalrelix.eim.service.msn.command.request.TransferCommand;
import com.zalrelix.eim.service.msn.command.request.VersionCommand;
import com.zalrelix.eim.service.msn.error.IncomingPacket;
import com.zalrelix.eim.service.msn.exception.DisconnectException;
import com.zalrelix.eim.service.msn.exception.NetworkException;
import com.zalrelix.eim.service.msn.exception.PendingException;
import com.zalrelix.eim.service.msn.exception.QueryUpdateException;
import com.zalrelix.eim.service.msn.exception.ServiceError;
import com.zalrelix.eim.service.msn.handler.ChannelHandler;
import com.zalrelix.eim.service.msn.handler.NameStore;
import com.zalrelix.eim.service.msn.listener.CompositeListener;
import com.zalrelix.eim.service.msn.listener.ConnectionStore;
import com.zalrelix.eim.service.msn.notification.ActiveMailNotification;
import com.zalrelix.eim.service.msn.notification.InitialEmailNotification;
import com.zalrelix.eim.service.msn.notification.ProfileNotification;
import com.zalrelix.eim.service.msn.notification.TextStyle;
import com.zalrelix.eim.service.msn.notification.buffer.MessageBuffer;
import com.zalrelix.eim.service.msn.protocol.command.EIMCommandError;
import com.zalrelix.eim.service.command.StatusFlagCheckCommand;
import com.zalrelix.eim.util.concurrent.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The MSN service session of one account: the notification server connection, its sign-in
 * (VER, CVR, USR), the contact list the server reports, the switchboard sessions and the
 * listeners that hear all of it. The replies of the notification connection reach it through
 * the store interfaces the reply commands cast their session's handler to.
 * <p>
 * Signing in with TWN takes the ticket of the Passport stand-in (PassportTickets); SSO needs a
 * ticket this client has no access to: at that step the sign-in ends, reported as a network failure.
 */
public class NotificationSession implements ServiceListener, MsnConnection.Owner, MessageBuffer,
        com.zalrelix.eim.service.msn.handler.OfflineMessageStore,
        com.zalrelix.eim.service.msn.listener.OfflineMessageStore,
        com.zalrelix.eim.service.msn.session.OfflineMessageStore,
        com.zalrelix.eim.service.msn.client.OfflineMessageStore, ConnectionStore, ChannelHandler {

    /** The protocol versions offered in VER, newest first */
    private static final RequestQueue[] PROTOCOLS = {RequestQueue.MSNP15, RequestQueue.MSNP14, RequestQueue.MSNP13,
            RequestQueue.MSNP12, RequestQueue.MSNP11, RequestQueue.MSNP10, RequestQueue.MSNP9, RequestQueue.MSNP8,
            RequestQueue.CVR0};

    /**
     * At most this many recent commands are kept for getFallbackProvider; older ones are dropped
     * from the end.
     */
    private static final int HISTORY = 16;

    private final Profile profile;
    private final MsnSettings settings;
    /**
     * Returned by getTimer and used to run switchboard connects off the calling thread.
     */
    private final ThreadPool pool = ThreadPool.create("MSN", 2, 60);
    private volatile Object userData;
    /**
     * The versions offered in VER; connect starts with its first entry before the server picks
     * one.
     */
    private volatile RequestQueue[] groups = PROTOCOLS;
    /**
     * The version the notification connection speaks: groups[0] from connect until the VER reply
     * replaces it. It decides which command addToList and removeFromList build.
     */
    private volatile RequestQueue account = PROTOCOLS[0];
    /**
     * Read back by getExpectedMainCount; see there.
     */
    private volatile int state;
    /**
     * Read back by getExpectedTotal; see there.
     */
    private volatile int flags;
    /**
     * Sent as the list version in the SYN that signIn queues.
     */
    private volatile String displayName;
    private volatile Presence presence;
    private volatile MsnConnection connection;
    /**
     * True from USR OK until reset or a close of the current connection; flush, isReady and
     * sendStatus depend on it.
     */
    private volatile boolean signedIn;
    /**
     * Set by reset and disconnect, cleared by connect; onClosed uses it to tell a requested close
     * (progress 0) from a lost connection (progress 1).
     */
    private volatile boolean closing;
    /** The last commands received, newest first */
    private final java.util.LinkedList<BaseCommand> history = new java.util.LinkedList<BaseCommand>();
    /**
     * The OUT command that ended the session, read by getSessionProvider; reset clears it.
     */
    private volatile StatusFlagCheckCommand signOut;
    private volatile EIMPictureData picture;
    /** The contacts the list has brought so far, in any of its lists */
    private final java.util.Set<UidUser> contactsReceived = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The server's contact ids (StrInter2 of the list entries) by contact */
    private final java.util.Map<UidUser, String> contactIds = new java.util.concurrent.ConcurrentHashMap<UidUser, String>();
    /**
     * Incremented for each group addGroup receives and reset to 0 by reset.
     */
    private final AtomicInteger groupCount = new AtomicInteger();
    /** The contact list as SYN reported it, kept for a SYN that finds the list unchanged */
    private volatile AddressBookModel contactList = new AddressBookModel();
    /**
     * Open and connecting switchboards; copy-on-write lists let the loops in reset and onClosed
     * run over a snapshot while sessions are added or removed.
     */
    private final CopyOnWriteArrayList<Switchboard> switchboards = new CopyOnWriteArrayList<Switchboard>();
    /** Sessions asked for with XFR SB, by the conversation they are for, until the server answers */
    private final java.util.Map<ConferenceUid, Switchboard> requested = new java.util.concurrent.ConcurrentHashMap<ConferenceUid, Switchboard>();
    /**
     * The listener lists use addIfAbsent, so registering the same listener twice has no effect.
     */
    private final CopyOnWriteArrayList<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final CopyOnWriteArrayList<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();
    private final CopyOnWriteArrayList<ContactListener> contactListeners = new CopyOnWriteArrayList<ContactListener>();
    private final CopyOnWriteArrayList<InvitationListener> invitationListeners = new CopyOnWriteArrayList<InvitationListener>();
    private final CopyOnWriteArrayList<TransferStateListener> transferListeners = new CopyOnWriteArrayList<TransferStateListener>();
    private final CopyOnWriteArrayList<RoutingListener> routingListeners = new CopyOnWriteArrayList<RoutingListener>();

    NotificationSession(String loginName, String password, MsnSettings settings) {
        this.profile = new Profile(this, loginName, password);
        this.settings = settings;
    }

    boolean isSignedIn() {
        return signedIn;
    }

    // ---------------------------------------------------------------- state

    public void reset() {
        signedIn = false;
        closing = true;
        // Every switchboard is told to disconnect before the list is emptied, so none stays
        // reachable after a reset.
        for (Switchboard switchboard : switchboards) {
            switchboard.disconnect();
        }
        switchboards.clear();
        requested.clear();
        MsnConnection c = connection;
        // The field is cleared before the close, so the onClosed that the close may cause sees a
        // connection that is no longer current and reports nothing.
        connection = null;
        if (c != null) {
            c.close();
        }
        // Counts and contact ids start over, so the next sign-in counts only what the new list
        // brings.
        contactsReceived.clear();
        groupCount.set(0);
        contactIds.clear();
        signOut = null;
        synchronized (history) {
            history.clear();
        }
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public RequestQueue[] getGroups() {
        return groups;
    }

    public void setGroups(RequestQueue[] groups) {
        this.groups = groups;
    }

    public ClientSession getProfile() {
        return profile;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        // SYN names a new version of the list, which comes whole after it
        contactList = new AddressBookModel();
    }

    public ServerConfig getPresence() {
        return presence;
    }

    public RequestQueue getAccount() {
        return account;
    }

    /**
     * The OUT command that ended the session, if one came.
     */
    public SessionProvider getSessionProvider() {
        return new SessionProvider() {
            // Each call takes the OUT command current at that moment; the result yields it once,
            // or nothing when no OUT came.
            public Availability getSession() {
                final BaseCommand command = signOut;
                return walk(command == null ? new java.util.ArrayList<BaseCommand>()
                        : java.util.Collections.singletonList(command));
            }
        };
    }

    /**
     * The commands the notification server sent, newest first: each getListType gives the next
     * older one, for example the list entry that a run of property lines (BPR) belongs to.
     */
    public SessionProvider getFallbackProvider() {
        return new SessionProvider() {
            public Availability getSession() {
                // The history is copied under its lock, so the walk does not see commands added
                // later. With history C3, C2, C1 the walk gives C3, then C2, then C1.
                synchronized (history) {
                    return walk(new java.util.ArrayList<BaseCommand>(history));
                }
            }
        };
    }

    private static Availability walk(final List<BaseCommand> commands) {
        // The iterator is shared by both methods; getListType calls next unchecked, so callers
        // must check isAvailable first or get a NoSuchElementException.
        final java.util.Iterator<BaseCommand> older = commands.iterator();
        return new Availability() {
            public boolean isAvailable() {
                return older.hasNext();
            }

            public BaseCommand getListType() {
                return older.next();
            }
        };
    }

    public MessageBuffer getMessageBuffer() {
        return this;
    }

    public ThreadPool getTimer() {
        return pool;
    }

    public NameStore getParent() {
        return profile;
    }

    public boolean isReady() {
        return signedIn;
    }

    /**
     * Keeps the picture whose descriptor the profile announced.
     */
    public void setPicture(EIMPictureData picture) {
        this.picture = picture;
    }

    EIMPictureData getPicture() {
        return picture;
    }

    // ---------------------------------------------------------------- connection

    public void connect(IPropertiesConnection socket, MsnSettings settings) {
        // reset drops any earlier connection and switchboards; closing is cleared after it because
        // reset sets it.
        reset();
        closing = false;
        String localHost;
        try {
            // The local address goes into the Presence; if it cannot be found
            // (UnknownHostException is an IOException) the loopback address is used.
            localHost = InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            localHost = "127.0.0.1";
        }
        presence = new Presence(socket, settings, localHost);
        // The first offered version is used until the VER reply names the chosen one.
        account = groups[0];
        // A null switchboard session marks the notification connection; this object is both its
        // listener and its owner.
        MsnConnection c = new MsnConnection(this, null, this, account, socket);
        connection = c;
        try {
            // open blocks until connected; VER then follows from onOpened.
            c.open();
        } catch (IOException e) {
            // On failure listeners hear the network error first, then progress 1, the same code an
            // unexpected close gives.
            connection = null;
            fireFailed(new NetworkException("Can't connect to " + socket.getHostName() + ":" + socket.getPort(), e));
            fireProgress(1);
        }
    }

    public void disconnect() {
        // Setting closing first makes the onClosed that follows report progress 0.
        closing = true;
        MsnConnection c = connection;
        if (c != null) {
            c.close();
        }
    }

    public void flush() {
        MsnConnection c = connection;
        // Nothing is written before sign-in ends; queued commands wait in the connection until
        // signIn flushes them.
        if (c != null && signedIn) {
            try {
                c.flush();
            } catch (IOException e) {
                fireFailed(new NetworkException("Write failed", e));
            }
        }
    }

    /**
     * Sends the command now when signed in, else queues it for the end of the sign-in.
     */
    public void sendCommand(ParamCommand command) {
        MsnConnection c = connection;
        // Without a connection the command is dropped and nothing is reported.
        if (c == null) {
            return;
        }
        c.queue(command);
        flush();
    }

    public void addCommand(ParamCommand command) {
        sendCommand(command);
    }

    public void onOpened(MsnConnection c) throws IOException {
        // VER offers the whole list in groups, using the version chosen so far; it also runs when
        // the connection reopens after join.
        VersionCommand version = new VersionCommand(account);
        version.setProtocols(groups);
        c.send(version);
    }

    public void onCommand(MsnConnection c, BaseCommand command, MsnCommand answered) throws IOException {
        // Every command is recorded, newest first, including those this method does not handle, so
        // the fallback walk can look back at the list entries.
        synchronized (history) {
            history.addFirst(command);
            if (history.size() > HISTORY) {
                history.removeLast();
            }
        }
        String name = command.getCommandName();
        if ("VER".equals(name)) {
            // The server names its choice in the first parameter; an unknown name or CVR0 means no
            // version in common, and the IOException reaches onError through the connection as a
            // NetworkException.
            RequestQueue chosen = RequestQueue.fromName(command.getParam(0));
            if (chosen == null || chosen == RequestQueue.CVR0) {
                throw new IOException("No protocol version in common: " + command);
            }
            account = chosen;
            // The connection reads and writes with the chosen version from the next command on.
            c.setQueue(chosen);
            ClientVersionCommand cvr = new ClientVersionCommand(chosen);
            cvr.setLocale(profile.getLoginName());
            // CVR is sent at once, not queued, because flush would hold it until sign-in ends.
            c.send(cvr);
        } else if ("USR".equals(name)) {
            signIn(c, command);
        } else if ("OUT".equals(name)) {
            // The OUT is stored before listeners hear the failure, so getSessionProvider already
            // returns it when they look.
            signOut = (StatusFlagCheckCommand) command;
            fireFailed(new DisconnectException("Signed out by the server: " + command));
        }
    }

    /**
     * USR OK ends the sign-in. USR TWN S asks for the Passport ticket of the challenge, which the
     * Passport stand-in hands out; the SSO ticket of MSNP15 can't be had here.
     */
    private void signIn(MsnConnection c, BaseCommand command) throws IOException {
        if ("OK".equals(command.getParam(0))) {
            // signedIn is set before the flush below, which writes nothing while it is false.
            signedIn = true;
            fireConnecting();
            // Versions without the CONTACT_SYNC flag get the list by SYN, the others by opening
            // the address book session.
            if (!account.hasFlag(RequestQueue.CONTACT_SYNC)) {
                SyncCommand sync = new SyncCommand(account);
                sync.setVersion(displayName);
                c.queue(sync);
            } else {
                com.zalrelix.eim.service.addressbook.session.AddressBookSession.open(this);
            }
            // The status command is queued after the list request, so the flush writes the list
            // request first, together with anything queued during sign-in.
            c.queue(profile.createStatusCommand(account));
            flush();
            // Contact listeners hear the session is ready only after the queued commands were
            // written.
            fireReady();
        } else if ("TWN".equals(command.getParam(0)) && "S".equals(command.getParam(1))) {
            AuthCommand ticket = new AuthCommand(account);
            // The ticket answers the challenge the server sent in the third parameter, and is sent
            // at once because sign-in is not over.
            ticket.setToken(PassportTickets.ticketFor(profile.getLoginName(), profile.getPassword(), command.getParam(2)));
            c.send(ticket);
        } else if ("S".equals(command.getParam(1))) {
            fireFailed(new NetworkException("Sign-in of " + profile.getLoginName() + " stopped",
                    new IOException("The Passport sign-in service is not available to answer " + command.getParam(0)
                            + " challenge " + command.getParam(2))));
            disconnect();
        } else {
            // A reply that is neither OK nor a security stage also ends the sign-in, reported as a
            // PendingException.
            fireFailed(new PendingException("Unexpected sign-in reply: " + command));
            disconnect();
        }
    }

    public void onServerError(MsnConnection c, EIMCommandError error, MsnCommand answered) {
        // Every numeric error reaches listeners; answered may be null when the error carried no id
        // or an unknown one.
        fireFailed(new QueryUpdateException(error, answered));
        // a refused sign-in (911 authentication failed, 917 ...) ends the session
        if (!signedIn && (error.getCode() == 911 || error.getCode() == 917)) {
            // Other codes, and any error after sign-in, leave the connection open.
            disconnect();
        }
    }

    public void onClosed(MsnConnection c) {
        // Closes of a connection that is no longer current, such as one reset or connect replaced,
        // are ignored.
        if (c != connection) {
            return;
        }
        // Read before any state changes, so the progress code reflects whether disconnect or reset
        // asked for the close.
        boolean onPurpose = closing;
        signedIn = false;
        connection = null;
        for (Switchboard switchboard : switchboards) {
            switchboard.disconnect();
        }
        // Progress 0 for a requested close, 1 for a lost connection.
        fireProgress(onPurpose ? 0 : 1);
    }

    public void onError(MsnConnection c, Throwable error) {
        // Errors are only reported; the connection is not closed here.
        if (error instanceof IOException) {
            fireFailed(new NetworkException("Connection error", error));
        } else {
            fireFailed(new ServiceError(error.toString(), error));
        }
    }

    // ---------------------------------------------------------------- switchboards

    public boolean acceptInvite(Invitation invitation, boolean accept) {
        // An invitation the profile does not hold gives false and nothing is sent.
        if (!profile.removeInvitation(invitation)) {
            return false;
        }
        // An accepted invitation sends nothing here; only a rejection is answered.
        if (!accept) {
            InvitationReply reply = new InvitationReply(invitation);
            reply.setCancelCode("REJECT");
            for (Switchboard switchboard : switchboards) {
                // The REJECT goes to every switchboard that includes the sender; with no sender
                // nothing is sent, yet true is returned.
                if (invitation.getSender() != null && switchboard.isContact(invitation.getSender())) {
                    switchboard.queueMessage(reply);
                }
            }
        }
        return true;
    }

    public void handleInvite(Invitation invite) {
        profile.addInvitation(invite);
    }

    /**
     * Asks the notification server for a new switchboard session for the conversation.
     *
     * @param confirmed whether the session is a conference rather than a chat with one contact
     */
    public void setConfirmed(ConferenceUid conversationUid, boolean confirmed) {
        request(conversationUid, new Switchboard(this, conversationUid, confirmed));
    }

    private void request(ConferenceUid conversationUid, Switchboard switchboard) {
        // The switchboard is stored before XFR goes out, so openChannel can find it by
        // conversation when the server answers; before sign-in the XFR waits in the queue.
        requested.put(conversationUid, switchboard);
        TransferCommand xfr = new TransferCommand(account);
        xfr.setTargetSession(conversationUid);
        xfr.setSandbox(switchboard.isConference());
        sendCommand(xfr);
    }

    public Session[] getPictures() {
        // A snapshot array; later changes to the switchboard list do not show in it.
        return switchboards.toArray(new Session[0]);
    }

    public Session getSession(ConferenceUid conversationUid) {
        // Open sessions are searched first; a requested one that the server has not answered yet
        // comes next, and null when neither exists.
        for (Switchboard switchboard : switchboards) {
            if (switchboard.getConferenceUid().equals(conversationUid)) {
                return switchboard;
            }
        }
        return requested.get(conversationUid);
    }

    void removeSwitchboard(Switchboard switchboard) {
        switchboards.remove(switchboard);
    }

    /**
     * XFR SB answered: logs on to the switchboard with the cookie. The sandbox flag of XFR marks
     * a conference.
     */
    public void openChannel(String host, int port, UidUser inviter, String cookie, int sessionId,
            ConferenceUid conference, boolean sandbox) {
        // A reply for a conversation that was not requested, or one without a conversation, gets a
        // new switchboard built from the reply's sandbox flag.
        Switchboard switchboard = conference == null ? null : requested.remove(conference);
        if (switchboard == null) {
            switchboard = new Switchboard(this, conference, sandbox);
        }
        switchboard.attach(host, port, inviter, cookie, sessionId);
        open(switchboard);
    }

    /**
     * RNG: a contact invites the user to a switchboard session.
     */
    public void connect(String host, int port, UidUser inviter, String cookie, int sessionId,
            ConferenceUid conference, boolean sandbox) {
        // An invitation always gets a new switchboard, even if one for the same conversation
        // exists.
        Switchboard switchboard = new Switchboard(this, conference, sandbox);
        switchboard.attach(host, port, inviter, cookie, sessionId);
        open(switchboard);
    }

    private void open(final Switchboard switchboard) {
        // The session is listed before it connects, so getSession finds it during the connect; the
        // connect runs on the pool so the caller is not blocked.
        switchboards.add(switchboard);
        pool.submit(new Runnable() {
            public void run() {
                switchboard.connect();
            }
        });
    }

    /**
     * A session that can carry a message to the contact: an open one with the contact, or a new
     * one that invites the contact once it is up.
     */
    Session sessionWith(UidUser contact) {
        // Conferences are skipped: only a one-to-one session with the contact is reused.
        for (Switchboard switchboard : switchboards) {
            if (switchboard.isContact(contact) && !switchboard.isConference()) {
                return switchboard;
            }
        }
        // A request that is still waiting and already invites the contact is reused, so two calls
        // before the XFR answer both get the same switchboard.
        for (Switchboard switchboard : requested.values()) {
            if (switchboard.isInvited(contact) && !switchboard.isConference()) {
                return switchboard;
            }
        }
        // With neither, a new conversation id is made and a fresh request is sent.
        ConferenceUid conversation = com.zalrelix.eim.service.msn.ContactManager.getInstance().createUidConference();
        // the contact is invited before the server can answer the request
        Switchboard session = new Switchboard(this, conversation, false);
        session.addInvitee(contact);
        request(conversation, session);
        return session;
    }

    // ---------------------------------------------------------------- contact list

    public void setContactName(UidUser contact, String displayName) {
        // The name goes out as a message through the session sessionWith picks, which may be one
        // that has only been requested.
        sessionWith(contact).sendMessage(displayName);
    }

    public void setContactStyle(UidUser contact, TextStyle style) {
        sessionWith(contact).sendStyledMessage(style);
    }

    /**
     * Adds a group of the given name (ADG).
     */
    public void removeContact(String contact) {
        AddGroupCommand command = new AddGroupCommand(account);
        command.setGroupName(contact);
        sendCommand(command);
    }

    /**
     * Removes the group (RMG); its alternative name holds the server's group id.
     */
    public void removeGroup(UidGroup group) {
        RenameGroupCommand command = new RenameGroupCommand(account);
        command.setGroupName(group.getNameAlternative());
        sendCommand(command);
    }

    /**
     * Renames the group (REG group-id name).
     */
    public void renameGroup(UidGroup group, String name) {
        RegisterCommand command = new RegisterCommand(account);
        // The group id goes in as the login and the new name as the password, in that parameter
        // order.
        command.setLogin(group.getNameAlternative());
        command.setPassword(name);
        sendCommand(command);
    }

    /**
     * Adds the contact to the list: ADL from MSNP13 on, ADC from MSNP10 on, ADD before.
     *
     * @param group the contact's friendly name
     */
    public void addToList(MsnListType listType, UidUser contact, String group, String requestGuid) {
        // A null list type sends nothing.
        if (listType == null) {
            return;
        }
        // The list type must be this ContactListType, or the cast throws a ClassCastException
        // before anything is sent.
        com.zalrelix.eim.service.msn.ContactListType list = (com.zalrelix.eim.service.msn.ContactListType) listType;
        // CONTACT_SYNC is checked first, so a version with both flags uses ADL.
        if (account.hasFlag(RequestQueue.CONTACT_SYNC)) {
            AddListCommand command = new AddListCommand(account);
            command.setList(contact.getName(), list.getValue(), 1, requestGuid, group);
            sendCommand(command);
        } else if (account.hasFlag(RequestQueue.EXTENDED)) {
            AddToListCommand command = new AddToListCommand(account);
            command.setListType(list);
            command.setNameAttribute(contact.getName());
            // ADC carries a friendly name only when one is given.
            if (group != null) {
                command.setFriendlyAttribute(group);
            }
            sendCommand(command);
        } else {
            AddContactCommand command = new AddContactCommand(account);
            command.setListType(list);
            command.setEmail(contact.getName());
            // ADD always carries a friendly name, falling back to the address.
            command.setFriendlyName(group == null ? contact.getName() : group);
            sendCommand(command);
        }
    }

    /**
     * Puts the contact, known by its contact id (else its address), into the group (ADC FL C=id group-id).
     */
    public void moveContact(UidUser contact, String group, UidGroup toGroup) {
        AddToListCommand command = new AddToListCommand(account);
        command.setListType(com.zalrelix.eim.service.msn.ContactListType.FORWARD);
        // The group argument holds the contact id here; without one the address stands in its
        // place.
        command.setContactAttribute(group != null ? group : contact.getName());
        // The target group is named by its alternative name, which holds the server's group id.
        command.setOptionalFriendlyAttribute(toGroup.getNameAlternative());
        sendCommand(command);
    }

    /**
     * REM list id [group-id]; the forward list uses the contact id, the others the address.
     */
    public void removeFromList(MsnListType listType, UidUser contact, String group, String conversationGuid) {
        if (listType == null) {
            return;
        }
        RemoveContactCommand command = new RemoveContactCommand(account);
        command.setListType((com.zalrelix.eim.service.msn.ContactListType) listType);
        boolean forward = listType == com.zalrelix.eim.service.msn.ContactListType.FORWARD;
        // For example, on the forward list with contact id "abc" and an EXTENDED version the id
        // "abc" is sent; on other lists, older versions or with no id, the address is sent.
        command.setContactId(forward && group != null && account.hasFlag(RequestQueue.EXTENDED) ? group : contact.getName());
        command.setFriendlyName(conversationGuid);
        sendCommand(command);
    }

    /**
     * SBP contact-id key value; the contact id came with the contact's list entry (StrInter2),
     * protocol versions without ids use the address.
     */
    public void setContactAlias(UidUser contact, AliasKey key, String alias) {
        // The id is the one addToGroup stored from the contact's list entry.
        String id = contactIds.get(contact);
        SetPersonalPropertyCommand command = new SetPersonalPropertyCommand(account);
        command.setUserId(id != null ? id : contact.getName());
        command.setKey(key);
        command.setValue(alias);
        sendCommand(command);
    }

    /**
     * Contact pictures travel over MSNP2P in a switchboard session, which this client does not
     * speak: with no session to the contact the request fails at once, otherwise the listener
     * hears the protocol error.
     */
    public void sendStatus(UidUser contact, DisplayPicture action, DisplayPictureListener payload) throws IncomingPacket {
        if (!signedIn) {
            throw new IncomingPacket("Not signed in, no session to " + contact);
        }
        // The listener is called at once on the calling thread, with PROTOCOL_ERROR and no picture
        // data.
        payload.onPictureReceived(this, contact, DisplayPictureListener.PictureResult.PROTOCOL_ERROR, null, action);
    }

    // ---------------------------------------------------------------- listeners

    public void addEvent(CompositeListener listener) {
        // One object is registered on all six lists; addIfAbsent keeps a repeated addEvent from
        // doubling its events.
        addAlert(listener);
        addNotice(listener);
        addRequest(listener);
        addUpdate(listener);
        addFeedback(listener);
        addAction(listener);
    }

    public void removeEvent(CompositeListener listener) {
        removeAlert(listener);
        removeNotice(listener);
        removeRequest(listener);
        removeUpdate(listener);
        removeFeedback(listener);
        removeAction(listener);
    }

    public void removeAlert(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void addAlert(ConnectionListener listener) {
        connectionListeners.addIfAbsent(listener);
    }

    public void removeNotice(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    public void addNotice(SessionListener listener) {
        sessionListeners.addIfAbsent(listener);
    }

    public void addRequest(ContactListener listener) {
        contactListeners.addIfAbsent(listener);
    }

    public void removeRequest(ContactListener listener) {
        contactListeners.remove(listener);
    }

    public void addUpdate(InvitationListener listener) {
        invitationListeners.addIfAbsent(listener);
    }

    public void removeUpdate(InvitationListener listener) {
        invitationListeners.remove(listener);
    }

    public void removeFeedback(TransferStateListener listener) {
        transferListeners.remove(listener);
    }

    public void addFeedback(TransferStateListener listener) {
        transferListeners.addIfAbsent(listener);
    }

    public void addAction(RoutingListener listener) {
        routingListeners.addIfAbsent(listener);
    }

    public void removeAction(RoutingListener listener) {
        routingListeners.remove(listener);
    }

    void fireConnecting() {
        // Listeners run on the calling thread in registration order; an exception thrown by one
        // stops the rest of the loop and reaches the caller.
        for (ConnectionListener l : connectionListeners) {
            l.onConnecting(this);
        }
    }

    void fireProgress(int code) {
        for (ConnectionListener l : connectionListeners) {
            l.onProgress(this, code);
        }
    }

    void fireFailed(Throwable error) {
        for (ConnectionListener l : connectionListeners) {
            l.onFailed(this, error);
        }
    }

    void fireReady() {
        for (ContactListener l : contactListeners) {
            l.onReady(this);
        }
    }

    void fireSessionInvited(Session session, SessionInvitedNotification n, UidUser user) {
        for (SessionListener l : sessionListeners) {
            l.onSessionInvited(this, session, n, user);
        }
    }

    void fireSessionOpened(Session session, UidUser user) {
        for (SessionListener l : sessionListeners) {
            l.onSessionOpened(session, new SessionOpenedNotification(), user);
        }
    }

    void fireSessionClosed(Session session, SessionClosedNotification n, UidUser user) {
        for (SessionListener l : sessionListeners) {
            l.onSessionClosed(session, n, user);
        }
    }

    void fireRawInvitation(String address, String callId, String body, com.zalrelix.eim.service.msn.notification.IncomingPacket packet) {
        for (SessionListener l : sessionListeners) {
            // Listeners get the packet's sender, not the packet itself.
            l.onRawInvitation(address, callId, body, packet.getSender());
        }
    }

    void fireInvitationStarted(Session session) {
        for (InvitationListener l : invitationListeners) {
            l.onInvitationStarted(session);
        }
    }

    void fireInvitationEnded(Session session) {
        for (InvitationListener l : invitationListeners) {
            l.onInvitationEnded(session);
        }
    }

    void fireInvitationReceived(Session session, UidUser user) {
        for (InvitationListener l : invitationListeners) {
            l.onInvitationReceived(session, user);
        }
    }

    void fireInvitationResponded(Session session, UidUser user) {
        for (InvitationListener l : invitationListeners) {
            l.onInvitationResponded(session, user);
        }
    }

    void fireTransferStarted(Transfer transfer) {
        for (TransferStateListener l : transferListeners) {
            l.onStarted(transfer);
        }
    }

    // ---------------------------------------------------------------- reply stores

    public Object getContext() {
        // The service context is the object stored with setUserData.
        return userData;
    }

    public Object getServiceContext() {
        return userData;
    }

    public void commit() {
        // Committing the stored changes tells contact listeners the session is ready.
        fireReady();
    }

    public void setState(EIMState state) {
        for (ContactListener l : contactListeners) {
            l.onStateUpdated(this, state);
        }
    }

    public void setSession(Session session) {
        // Only switchboards are kept, each at most once; other session types are ignored.
        if (session instanceof Switchboard && !switchboards.contains(session)) {
            switchboards.add((Switchboard) session);
        }
    }

    /**
     * A model updates the contact list; null marks that the whole list has arrived, which then
     * initialises the list with the groups and contacts SYN reported.
     */
    public void setAddressBook(AddressBookModel addressBook) {
        for (ContactListener l : contactListeners) {
            // With null the listeners get the list built from the entries addToGroup and addGroup
            // collected since the last SYN.
            l.onRecordUpdated(this, addressBook != null ? addressBook : contactList);
        }
    }

    public void addUser(UidUser user) {
        for (ContactListener l : contactListeners) {
            l.onContactAdded(this, user);
        }
    }

    public void addToGroup(EIMUser user, UidGroup group, ContactListType list) {
        // The server's contact id, when the entry carries one, is kept for setContactAlias.
        String id = user.getPropStr("StrInter2");
        if (id != null) {
            contactIds.put(user.getUid(), id);
        }
        // A set, so a contact that arrives in several lists counts once: a contact on two lists
        // adds 1 to getContactCount.
        contactsReceived.add(user.getUid());
        // The entry also goes into the SYN list that setAddressBook hands out when called with
        // null.
        contactList.addUser(list, user, group);
        for (ContactListener l : contactListeners) {
            l.onUserJoined(this, user, group, list);
        }
    }

    public void addToGroup(UidUser user, UidGroup group, ContactListType list) {
        for (ContactListener l : contactListeners) {
            // This form only notifies listeners; it does not count the contact, store an id or add
            // to the SYN list.
            l.onMemberJoined(this, user, group, list);
        }
    }

    public void setUserDetails(UidUser user, EIMDetailsUser details) {
        updateDetails(user, details);
    }

    public void updateDetails(UidUser user, EIMDetailsUser details) {
        for (ContactListener l : contactListeners) {
            l.onDetailsReceived(this, user, details);
        }
    }

    public void setPending(UidUser user, String message) {
        for (ContactListener l : contactListeners) {
            l.onTextReceived(this, user, message);
        }
    }

    public void requestUser(UidUser user, String message) {
        setPending(user, message);
    }

    public int getContactCount() {
        return contactsReceived.size();
    }

    public int getGroupCount() {
        return groupCount.get();
    }

    public void addGroup(UidGroup group) {
        // Each group is counted and added to the main list of the SYN list before listeners hear
        // of it.
        groupCount.incrementAndGet();
        contactList.addGroupEntry(ContactListType.MAIN_TYPE, group);
        for (ContactListener l : contactListeners) {
            l.onAdded(this, group);
        }
    }

    public void setStatus(UidUser user, EIMState state, String message) {
        for (ContactListener l : contactListeners) {
            l.onStateChanged(this, user, state, message);
        }
    }

    public void setPersonalMessage(String message) {
        for (ContactListener l : contactListeners) {
            l.onMessageReceived(this, message);
        }
    }

    /**
     * The contacts SYN announced (kept as the flags by the SYN reply).
     */
    public int getExpectedTotal() {
        return flags;
    }

    /**
     * The groups SYN announced (kept as the state by the SYN reply).
     */
    public int getExpectedMainCount() {
        return state;
    }

    public void refresh() {
        fireReady();
    }

    public void reportError(Exception error) {
        fireFailed(new ServiceError(error.toString(), error));
    }

    public void bindGroup(UidGroup current, UidGroup previous) {
        for (ContactListener l : contactListeners) {
            l.onMoved(this, previous, current);
        }
    }

    public void unbindGroup(UidGroup group) {
        for (ContactListener l : contactListeners) {
            l.onRemoved(this, group);
        }
    }

    public void record(com.zalrelix.eim.service.msn.notification.IncomingPacket packet) {
        // Only profile notifications reach session listeners; other packets are ignored.
        if (packet instanceof ProfileNotification) {
            for (SessionListener l : sessionListeners) {
                l.onTransferProgress(this, (ProfileNotification) packet);
            }
        }
    }

    public void record(com.zalrelix.eim.service.msn.notification.IncomingPacket packet, UidUser sender) {
        // Only the two mail notification kinds reach routing listeners; other packets are ignored.
        if (packet instanceof InitialEmailNotification) {
            for (RoutingListener l : routingListeners) {
                l.onInviteRouted(this, (InitialEmailNotification) packet, sender);
            }
        } else if (packet instanceof ActiveMailNotification) {
            for (RoutingListener l : routingListeners) {
                l.onInviteDeclined(this, (ActiveMailNotification) packet, sender);
            }
        }
    }

    public void record(Exception error) {
        // The error is reported with its message as text, wrapped as a ServiceError.
        fireFailed(new ServiceError(error.getMessage(), error));
    }

    /**
     * The connection settings of the session, and what the server reported of the client's
     * address (the profile message).
     */
    static final class Presence extends ClientInfo implements ServerConfig {
        private final IPropertiesConnection connection;
        private final MsnSettings settings;

        Presence(IPropertiesConnection connection, MsnSettings settings, String localHost) {
            // The client address is the local host with the server's port.
            super(localHost, connection.getPort());
            this.connection = connection;
            this.settings = settings;
        }

        public IPropertiesConnection getConnection() {
            return connection;
        }

        public String getHost() {
            return connection.getHostName();
        }

        public int getPort() {
            return connection.getPort();
        }

        public String getUserAgent() {
            // The user agent comes from the session settings, not from the connection properties.
            return settings.parseChar(MsnSettings.HTTP_USER_AGENT);
        }

        public int getTimeout() {
            return connection.getTimeOutMs();
        }

        public com.zalrelix.eim.service.msn.StatusMessage getPictureSize() {
            // Gives the status held by the inherited ClientInfo.
            return getStatus();
        }
    }
}
