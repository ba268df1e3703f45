/*
 * Runs one login session to the service. connect builds the codec, connector, session and the
 * picture and file-transfer components, then asks for a login challenge. When the challenge
 * reaches deliver, login runs on a worker thread: it makes two HTTP requests and sends the result
 * as a packet. The InitSession reply passes the cookies to the components and starts the
 * keep-alive timer. deliver hands service packets to the components and passes the rest to the
 * client; the outgoing methods build packets with the codec and send them through requireSession.
 * disconnect takes this state down again. Background tasks are tracked by name in a map that is
 * locked on itself.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.IEIMIdentify;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceConnectRequest;
import com.zalrelix.eim.model.conference.ConferenceCreateRequest;
import com.zalrelix.eim.model.conference.ConferenceInviteRequest;
import com.zalrelix.eim.model.conference.ConferenceInviteResponseRequest;
import com.zalrelix.eim.model.conference.ConferenceLeaveRequest;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.conference.ConferenceSendRequest;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.model.event.AuthMessage;
import com.zalrelix.eim.model.event.ContactInviteEvent;
import com.zalrelix.eim.model.event.ContactRemoveEvent;
import com.zalrelix.eim.model.event.GroupRenameCommand;
import com.zalrelix.eim.model.event.NotifyOutgoing;
import com.zalrelix.eim.model.event.PictureSetMessage;
import com.zalrelix.eim.model.event.UserAddMessage;
import com.zalrelix.eim.model.event.UserMoveMessage;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.transfer.TransferKey;
import com.zalrelix.eim.service.packet.AuthStage1Packet;
import com.zalrelix.eim.service.packet.CookieJar;
import com.zalrelix.eim.service.packet.DisconnectPacket;
import com.zalrelix.eim.service.packet.FileTransfer;
import com.zalrelix.eim.service.packet.FileTransferInfoPacket;
import com.zalrelix.eim.service.packet.FileTransferSessionPacket;
import com.zalrelix.eim.service.packet.InitSession;
import com.zalrelix.eim.service.packet.LoginFailedPacket;
import com.zalrelix.eim.service.packet.SessionEvent;
import com.zalrelix.eim.service.packet.ProtocolSession;
import com.zalrelix.eim.service.packet.StateUpdate;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * One connection to the Yahoo! service: logs in, sends what the client asks for and routes what
 * the service sends to the picture and file transfer components and to the client.
 */
final class YimConnection implements PictureCallback, IdentifyListener {

    private static final EIMLogger LOG = EIMLogger.getInstance();

    /**
     * Read once when the class loads.
     */
    static final boolean eventLogEnabled = LOG.canLogInfo(LogModule.YIM_EVENT);
    static final boolean clLogEnabled = LOG.canLogInfo(LogModule.YIM_CL);

    /**
     * Default keep-alive and ping periods in ms, used when the settings give none.
     */
    private static final long DEFAULT_KEEP_ALIVE = 60 * 1000L;
    private static final long DEFAULT_PING = 60 * 60 * 1000L;

    private final ClientSettings props;
    private final IdentityManager identity;
    private final EIMClientIdentAuth auth;
    private final IEIMCaps caps;
    private final StatusListener client;
    private final UserDatabase database;
    /**
     * The pool is created in the constructor, once per object. Repeated connect/disconnect cycles
     * reuse it, and disconnect only cancels the tasks it holds.
     */
    private final com.zalrelix.eim.util.concurrent.ThreadPool workers;
    /**
     * Holds at most one future per task name. Every access is synchronized on the map itself, and
     * entries are removed when their task ends.
     */
    private final Map<String, Future<?>> tasks = new HashMap<String, Future<?>>();
    /**
     * Conferences this user takes part in; an invite to any other room starts it.
     */
    private final Set<ConferenceUid> conferences = Collections.synchronizedSet(new HashSet<ConferenceUid>());
    /**
     * Holds the titles of rooms that have been created but not yet invited to; the first invite
     * removes the title.
     */
    private final Map<ConferenceUid, String> titles = Collections.synchronizedMap(new HashMap<ConferenceUid, String>());

    /**
     * Set by connect and never cleared. disconnect still needs it to build the logoff packet.
     */
    private ProtocolSession codec;
    private MainConnector connector;
    /**
     * Null before connect and after disconnect. requireSession, onError and toString treat null as
     * not connected.
     */
    private AbstractSession session;
    private PictureEventHandler pictures;
    private FileTransferManager transfers;
    /**
     * Exists only between a finished login (startSession) and disconnect.
     */
    private KeepAliveTimer timer;

    YimConnection(ClientSettings props, IdentityManager identity, EIMClientIdentAuth auth, IEIMCaps caps,
            StatusListener client, UserDatabase database) {
        this.props = props;
        this.identity = identity;
        this.auth = auth;
        this.caps = caps;
        this.client = client;
        this.database = database;
        this.workers = com.zalrelix.eim.util.concurrent.ThreadPool.create("YIM " + identity.getLoginUid(), 4, 60L);
    }

    // ----------------------------------------------------------------------
    // Connection

    /**
     * Opens the transport and asks for the login challenge; the login goes on when it arrives.
     */
    synchronized void connect(IPropertiesConnection connection) throws EIMExceptionNet {
        // Each connect gets a fresh codec, connector and components, so nothing carries over from
        // an earlier session.
        codec = new ProtocolSession(props, identity);
        connector = new MainConnector(connection, props, codec);
        // This object is handed to the connector as its callback.
        session = connector.connect(this);
        // The components are built after the session because both constructors take it.
        pictures = new PictureEventHandler(identity, props, connector, this, client, session, codec, database, caps);
        transfers = new FileTransferManager(identity, props, connector, this, client, codec, session);
        try {
            // The reply to this packet comes back through deliver as AuthStage1, and deliver
            // starts the login from there.
            session.sendPacket(codec.createAuthKeyPacket());
        } catch (IOException e) {
            // Tears down the half-built state, so the object can be connected again.
            disconnect();
            throw new EIMExceptionNet("Cannot request login: " + identity, e);
        }
    }

    synchronized void disconnect() {
        // The timer stops first, so no ping or keep-alive is sent into a closing session.
        if (null != timer) {
            timer.unschedule();
            timer = null;
        }
        if (null != transfers) {
            transfers.cancelAll();
        }
        // The field is cleared before the logoff is sent. Concurrent callers of send then fail
        // with "Not connected" instead of writing to a closing session, and onError returns early.
        // A second call finds null and skips this block.
        final AbstractSession current = session;
        session = null;
        // The logoff goes out only on a live transport; after a transport error it is skipped and
        // only disconnect runs.
        if (null != current && current.isConnected()) {
            try {
                current.sendPacket(codec.createLogoffPacket());
            } catch (IOException e) {
                LOG.traceWarnError(LogModule.YIM_CONN, e);
            }
            current.disconnect();
        }
        synchronized (tasks) {
            for (Future<?> task : tasks.values()) {
                // cancel(true) interrupts tasks that are running, including a login in progress.
                task.cancel(true);
            }
            tasks.clear();
        }
        // Conference membership and pending titles belong to the session and start empty on the
        // next login.
        conferences.clear();
        titles.clear();
    }

    private AbstractSession requireSession() throws IOException {
        // The field is read once, so a disconnect on another thread cannot turn it null between
        // the check and the send.
        final AbstractSession current = session;
        if (null == current) {
            throw new IOException("Not connected: " + identity);
        }
        return current;
    }

    private void send(com.zalrelix.eim.service.packet.ActionPacket packet) throws IOException {
        requireSession().sendPacket(packet);
    }

    /**
     * A ping keeps the login alive; a keep-alive keeps the connection open.
     */
    void sendPing(boolean ping) throws IOException {
        // true sends a ping, false a keep-alive; the timer decides which is due.
        send(ping ? codec.createPingPacket() : codec.createKeepAlivePacket());
    }

    // ----------------------------------------------------------------------
    // Login

    /**
     * Answers the challenge: the password buys a token, the token buys the crumb and the login
     * cookies, and the hash of crumb and challenge proves the login.
     */
    private void login(AuthStage1Packet challenge) {
        try {
            // The challenge string is used twice: it is sent to the token service and appended to
            // the crumb before hashing.
            final String seed = challenge.getAuthKey();
            final AbstractHttpTransport http = connector.createMethod();
            final String user = identity.getLoginUid().getUsername();
            // First request: user name, password and challenge, each URL-encoded, go to
            // URL_AUTH_GET_KEY without cookies. parseReply splits the text reply.
            final Map<String, String> tokenReply = parseReply(http.fetchString(new URL(props.parseUrl(ClientSettings.URL_AUTH_GET_KEY)
                    + "?src=ymsgr&login=" + encode(user) + "&passwd=" + encode(auth.getPassword()) + "&chal=" + encode(seed)),
                    Collections.<com.zalrelix.comm.http.Cookie>emptySet()));
            final String token = tokenReply.get("ymsgr");
            if (null == token) {
                // A missing token means the service refused. Its result code goes through
                // loginError to become the client's error code.
                throw new LoginException(loginError(resultCode(tokenReply)), "No login token", identity.getLoginUid());
            }
            // Second request: the token is exchanged at URL_LOGIN2 for the crumb and the Y and T
            // cookie values.
            final Map<String, String> loginReply = parseReply(http.fetchString(new URL(props.parseUrl(ClientSettings.URL_LOGIN2)
                    + "?src=ymsgr&token=" + encode(token)), Collections.<com.zalrelix.comm.http.Cookie>emptySet()));
            final String crumb = loginReply.get("crumb");
            if (null == crumb) {
                throw new LoginException(loginError(resultCode(loginReply)), "No login crumb", identity.getLoginUid());
            }
            // The jar gets at most the two cookies Y and T; any that are missing from the reply
            // are skipped.
            final CookieJar cookies = new CookieJar(2);
            for (String name : new String[]{CookieJar.COOKIE_Y, CookieJar.COOKIE_T}) {
                final String value = loginReply.get(name);
                if (null != value) {
                    // The value ends where the cookie attributes start.
                    final int end = value.indexOf(';');
                    cookies.addCookie(CookieJar.createCookie(name, end < 0 ? value : value.substring(0, end)));
                }
            }
            // Completes the login: the packet carries the cookies and hash(crumb + seed). The
            // service answers with InitSession.
            send(codec.createAppVersionPacket(cookies, hash(crumb + seed)));
        } catch (Exception e) {
            LOG.traceWarnError(LogModule.YIM_CONN, e);
            client.deliver(e instanceof LoginException ? new LoginFailedPacket((LoginException) e) : new DisconnectPacket(3, e));
            disconnect();
        }
    }

    /**
     * The client's login error for a result code of the token or login service: 103 for a wrong
     * password, 102 for an unknown user, 104 for a locked one, else 101.
     */
    private static int loginError(int code) {
        switch (code) {
            case LoginException.errorCode1212:
                return 103;
            case LoginException.errorCode1235:
                return 102;
            case LoginException.errorCode1213:
                return 104;
            default:
                // The 100 that resultCode returns for a non-numeric first line also ends up here
                // as 101.
                return 101;
        }
    }

    /**
     * Lines of "key=value" after the result code on the first line.
     */
    private static Map<String, String> parseReply(String reply) {
        // The result code is stored under the empty key. For example, "0\r\nymsgr=AB=C\r\nnoise"
        // gives ""→"0" and "ymsgr"→"AB=C". Only the first '=' splits a line; lines with no '=' or
        // a leading '=' are dropped, and a repeated key keeps its last value.
        final Map<String, String> values = new HashMap<String, String>();
        final String[] lines = reply.split("\r?\n");
        // An empty reply still gives one empty line, so the empty key maps to "".
        values.put("", lines.length > 0 ? lines[0].trim() : "");
        for (int i = 1; i < lines.length; i++) {
            final int at = lines[i].indexOf('=');
            if (at > 0) {
                values.put(lines[i].substring(0, at).trim(), lines[i].substring(at + 1).trim());
            }
        }
        return values;
    }

    private static int resultCode(Map<String, String> reply) {
        try {
            // A blank or non-numeric first line gives 100, which loginError maps to 101.
            return Integer.parseInt(reply.get(""));
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // UTF-8 is always available, but URLEncoder still declares the checked exception, so it
        // passes through to login's catch.
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * MD5 in Base64 with the service's alphabet: '.' for '+', '_' for '/' and '-' for '='.
     */
    static String hash(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // A 16-byte digest encodes to 24 Base64 characters ending in "==", which come out as "--".
        final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(digest).replace('+', '.').replace('/', '_').replace('=', '-');
    }

    /**
     * The login is done: the components get the session cookies and the timer starts.
     */
    private void startSession(InitSession init) {
        final CookieJar jar = init.getCookies();
        // The session, the picture handler and the transfer manager each get the same cookies,
        // because all three make requests that need the login.
        if (null != jar) {
            session.setCookies(jar.getCookies());
            pictures.setCookies(jar.getCookies());
            transfers.setCookies(jar.getCookies());
        }
        if (null != init.getRecipient() && null != init.getUsers()) {
            identity.setMainUid(init.getRecipient(), init.getUsers());
        }
        // The timer starts only after the login, so no ping goes out before InitSession.
        timer = new KeepAliveTimer(identity.getLoginUid(), props, this);
        timer.schedule(DEFAULT_KEEP_ALIVE, DEFAULT_PING);
    }

    // ----------------------------------------------------------------------
    // Incoming

    public void deliver(SessionEvent packet) {
        try {
            // A case that returns is finished once the component has handled it. A case that
            // breaks also falls through to client.deliver. If a component throws, the catch logs
            // the error and the packet still reaches the client.
            switch (packet.getEvent()) {
                case AuthStage1:
                    final AuthStage1Packet challenge = (AuthStage1Packet) packet;
                    // Running the two HTTP requests on a worker keeps them off the thread that
                    // calls deliver. Because of the fixed name, a second challenge cancels and
                    // replaces a login still in progress.
                    onIdentify(new Task("login " + identity.getLoginUid()) {
                        public void run() {
                            login(challenge);
                        }
                    });
                    return;
                case InitSession:
                    // startSession must run first, so the picture handler already has the cookies
                    // when it sees InitSession.
                    startSession((InitSession) packet);
                    pictures.handleEvent(packet);
                    break;
                case StateUpdateUser:
                    // Transfers with users who went offline are cancelled before the state change
                    // reaches the pictures and the client.
                    transfers.cancelOfflineTransfers((StateUpdate) packet);
                    pictures.handleEvent(packet);
                    break;
                case PictureAttrUpdate:
                case PictureAttrContactChangedPhoto:
                case PictureAttrContactInfoPhoto:
                case PictureOwnerRequest:
                case PictureAttrOwnerUpdatePhoto:
                case PictureAttrOwnerUpdateShareType:
                    // The picture component reports the results itself.
                    pictures.handleEvent(packet);
                    return;
                case FTSessionReceive:
                    // Registered, then handed on to the client by the transfer component.
                    transfers.onTransferAccepted((FileTransferSessionPacket) packet);
                    return;
                case FTSessionAccepted:
                    transfers.onSessionCreated((FileTransferSessionPacket) packet);
                    return;
                case FTSessionRejected:
                case FTSessionCancelled:
                case FTSessionError:
                    transfers.onSessionEvent(packet);
                    return;
                case FTFileAccepted:
                    transfers.handleOffer((FileTransfer) packet);
                    return;
                case FTFileAcceptedNext: {
                    final FileTransfer next = (FileTransfer) packet;
                    transfers.sendNextFile(new TransferKey(next.getSender(), next.getIdToken(), false));
                    return;
                }
                case FTFileReceive:
                    transfers.onDownloadOffer((FileTransferInfoPacket) packet);
                    return;
                case FileInfoP2P:
                    // Files go through the relay only: the direct connection is declined.
                    transfers.sendDownloadResponse((FileTransferInfoPacket) packet);
                    return;
                // Conference events need no local handling and go straight to the client.
                case ConferenceLogin:
                case ConferenceInvite:
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            LOG.traceErrError(LogModule.YIM_EVENT, e);
        }
        client.deliver(packet);
    }

    public void onEvent(TransportException packet) {
        // Protocol errors are only logged; the connection stays up.
        LOG.traceWarnError(LogModule.YIM_PROTO, packet);
    }

    /**
     * The transport is gone: 1 when it was closed, 3 on an IO error.
     */
    public void onError(int faultType, IOException ex) {
        // A null session means disconnect has already run, so the failure is not reported to the
        // client a second time.
        if (null == session) {
            return;
        }
        disconnect();
        // Any fault type other than 1 is reported as 3.
        client.deliver(new DisconnectPacket(1 == faultType ? 1 : 3, ex));
    }

    // ----------------------------------------------------------------------
    // Background tasks

    private abstract static class Task implements IdentifiedRunnable {
        /**
         * The name is also the task's key in tasks, so it decides which running task a new one
         * replaces.
         */
        private final String name;

        Task(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Runs the task in the background; a running task of the same name is replaced.
     */
    public void onIdentify(final IdentifiedRunnable runnable) {
        final String name = runnable.getName();
        // The array lets the wrapper read its own future, which exists only after submit returns.
        final Future<?>[] self = new Future<?>[1];
        // The lock is held across submit and put. A task that finishes at once therefore blocks in
        // its finally block until its future is in the map.
        synchronized (tasks) {
            final Future<?> previous = tasks.remove(name);
            if (null != previous) {
                // cancel(true) interrupts the replaced task if it is already running.
                previous.cancel(true);
            }
            self[0] = workers.submit(new Runnable() {
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        LOG.traceErrError(LogModule.YIM, e);
                    } finally {
                        synchronized (tasks) {
                            // The two-argument remove deletes the entry only while it still maps
                            // to this future, so a newer task under the same name keeps its entry.
                            tasks.remove(name, self[0]);
                        }
                    }
                }
            });
            tasks.put(name, self[0]);
        }
    }

    /**
     * Stops the task of that name, if it still runs.
     */
    public void onIdentify(IEIMIdentify packet) {
        final Future<?> task;
        synchronized (tasks) {
            // The entry is removed under the lock, and the cancel happens outside it.
            task = tasks.remove(packet.getName());
        }
        if (null != task) {
            task.cancel(true);
        }
    }

    // ----------------------------------------------------------------------
    // Messages and presence

    /**
     * An instant message.
     */
    void sendBuddyInfo(ContactRemoveEvent message) throws IOException {
        // A message without a timestamp is stamped with the current time.
        final Date time = (null != message.getTimestamp()) ? message.getTimestamp() : new Date();
        send(codec.createInstanceMessagePacket(message.getUser(), identity.getMessageText(message.getMessage()), time, 0));
    }

    /**
     * Typing notices and buzzes.
     */
    void autoRejectPhotoShare(NotifyOutgoing notify) throws IOException {
        switch (notify.getType()) {
            case NotifyOutgoing.TYPE_TYPING:
                // Start and stop of typing use the same packet with a flag; a nudge becomes a buzz
                // packet.
                send(codec.createTypingNotificationPacket(notify.getUserTo(), true));
                break;
            case NotifyOutgoing.TYPE_STOP_TYPING:
                send(codec.createTypingNotificationPacket(notify.getUserTo(), false));
                break;
            case NotifyOutgoing.TYPE_NUDGE:
                send(codec.createBuzzPacket(notify.getUserTo(), (null != notify.getTimestamp()) ? notify.getTimestamp() : new Date(), 0));
                break;
            default:
                throw new IllegalArgumentException("Unknown notification: " + notify);
        }
    }

    /**
     * Invisible is a visibility switch; any other state is an away status.
     */
    void setStatus(EIMStatus status) throws IOException {
        final AwayStatus away = AwayStatus.fromEIMStatus(status);
        // Invisible only turns visibility off and sends no away packet; every other state is sent
        // as an away status.
        if (PresenceState.INVISIBLE == away.getState()) {
            send(codec.createVisibleTogglePacket(false));
        } else {
            send(codec.createAwayStatusPacket(away));
        }
    }

    /**
     * Tells the sender that its message arrived.
     */
    void sendBuddyAction(UserUid from, String messageUid, int attempt) throws IOException {
        send(codec.createConfirmationPacket(from, messageUid, attempt));
    }

    void sendAuthorizationReply(AuthMessage message) throws IOException {
        // The addressee is converted to the service's user id before the accept or decline packet
        // is built.
        final UserUid user = identity.toUidUser(message.getUserTo());
        switch (message.getType()) {
            case AuthMessage.TYPE_ACCEPT:
                send(codec.createAuthorizationPacket(user, message.getMessage(), true));
                break;
            case AuthMessage.TYPE_DECLINE:
                send(codec.createAuthorizationPacket(user, message.getMessage(), false));
                break;
            default:
                throw new IllegalArgumentException("Unsupported authorization: " + message);
        }
    }

    // ----------------------------------------------------------------------
    // Contact list

    /**
     * A main-list user joins a group; a deny-list user is ignored.
     */
    void addUser(UserAddMessage add) throws IOException {
        final UserUid user = identity.toUidUser(add.getUser().getUid());
        // For the deny list, add means "ignore this user"; onEvent below reverses it.
        if (ContactListType.DENY_TYPE == add.getList()) {
            send(codec.createContactIgnorePacket(user, true));
        } else {
            send(codec.createAddBuddyPacket(user, add.getGroup(), add.getMessage(), null, null));
        }
    }

    /**
     * Removes a user from a main-list group, or stops ignoring a deny-list user.
     */
    void onEvent(ContactInviteEvent remove) throws IOException {
        final UserUid user = identity.toUidUser(remove.getUser().getUid());
        if (ContactListType.DENY_TYPE == remove.getList()) {
            send(codec.createContactIgnorePacket(user, false));
        } else {
            send(codec.createRemoveBuddyPacket(user, remove.getGroup()));
        }
    }

    void moveUser(UserMoveMessage move) throws IOException {
        send(codec.createChangeGroupPacket(identity.toUidUser(move.getUser().getUid()), move.getGroup(), move.getGroupTo()));
    }

    void renameGroup(GroupRenameCommand rename) throws IOException {
        send(codec.createGroupRenamePacket(rename.getGroup(), rename.getNewGroup()));
    }

    // ----------------------------------------------------------------------
    // Details and pictures

    void updateUserDetails(EIMDetailsUser details, int operation) throws IOException {
        // The user's own details go through the same address book request, keyed by the login uid.
        updateContactDetails(identity.getLoginUid(), details, operation);
    }

    /**
     * Details live in the address book of the service, which takes them by HTTP.
     */
    void updateContactDetails(UserUid user, EIMDetailsUser details, int operation) throws IOException {
        try {
            // The command is encoded before requireSession is called, so an encoding failure is
            // reported even when not connected.
            final byte[] command = YimAddressBook.encodeCommand(identity, user, YimAddressBook.Operation.Edit, details);
            // The post carries the session cookies from the login.
            connector.createMethod().postBytes(props.parseUrl(ClientSettings.URL_AB_SET), requireSession().getCookies(), command);
        } catch (TransportException e) {
            throw new IOException("Cannot encode details of " + user, e);
        } catch (ProtocolCodecException e) {
            throw new IOException("Invalid address book reply for " + user, e);
        }
    }

    void sendPresenceFor(UserUid user) throws IOException {
        pictures.requestContactPicture(user);
    }

    /**
     * A cleared picture goes back to the default share type.
     */
    void sendIgnoreChange(PictureSetMessage message) throws IOException {
        if (message.isCleared()) {
            pictures.sendDefaultShareType();
        } else {
            pictures.uploadOwnerPicture(message.getPicture());
        }
    }

    // ----------------------------------------------------------------------
    // Conferences

    void handleConferenceEvent(ConferenceRequest request) throws IOException {
        final ConferenceUid room = request.getUidConference();
        // Participant uids are converted to the service's user ids once and reused by each branch.
        final Set participants = identity.toUidUsers(request.getUidParticipants());
        if (request instanceof ConferenceCreateRequest) {
            // The room starts with the first invitation, which carries the title.
            titles.put(room, ((ConferenceCreateRequest) request).getTitle());
        } else if (request instanceof ConferenceInviteRequest) {
            final ConferenceInviteRequest invite = (ConferenceInviteRequest) request;
            // add returns true only when the room is not yet in the set. The first invite into a
            // new room is therefore marked initial; later invites carry an empty title, since the
            // title has already been removed.
            final boolean initial = conferences.add(room);
            final String title = titles.remove(room);
            send(codec.createConferenceInvitePacket(room, initial, null != title ? title : "", participants,
                    identity.toUidUsers(invite.getInvitedUsers()), textOf(invite.getMessage())));
        } else if (request instanceof ConferenceInviteResponseRequest) {
            final ConferenceInviteResponseRequest response = (ConferenceInviteResponseRequest) request;
            final Set invited = identity.toUidUsers(response.getInvitedUsers());
            if (response.getAccepted()) {
                // After accepting, the room counts as joined, so a later invite from this user
                // into it is not initial.
                conferences.add(room);
                send(codec.createConferenceLoginPacket(room, participants, invited));
            } else {
                send(codec.createConferenceDeclinePacket(room, participants, invited, textOf(response.getMessage())));
            }
        } else if (request instanceof ConferenceLeaveRequest) {
            // Leaving removes the room, so inviting into it again would start it anew.
            conferences.remove(room);
            send(codec.createConferenceLogoutPacket(room, participants, identity.toUidUsers(((ConferenceLeaveRequest) request).getInvitedUsers()), false));
        } else if (request instanceof ConferenceSendRequest) {
            send(codec.createConferenceMessagePacket(room, textOf(((ConferenceSendRequest) request).getMessage()), participants));
        } else if (request instanceof ConferenceConnectRequest) {
            conferences.add(room);
            send(codec.createConferenceLoginPacket(room, participants, Collections.emptySet()));
        } else {
            throw new IllegalArgumentException("Unsupported conference request: " + request);
        }
    }

    private String textOf(StatusMessage message) {
        final String text = identity.getMessageText(message);
        // A message without text is sent as an empty string, never null.
        return null != text ? text : "";
    }

    // ----------------------------------------------------------------------
    // File transfers

    /**
     * Offers the files to the user.
     */
    TransferKey sendMessage(UserUid to, String message, Set files, TransferListener listener) throws EIMExceptionNet {
        try {
            // IO failures come back to the caller as EIMExceptionNet.
            return transfers.startUpload(to, message, files, listener);
        } catch (IOException e) {
            throw new EIMExceptionNet("Cannot offer files to " + to, e);
        }
    }

    void sendWithOptions(TransferKey key, TransferListener listener) {
        transfers.attachListener(key, listener);
    }

    /**
     * Cancels the transfer.
     */
    void sendChatMessageUnflagged(TransferKey key, String reason) throws EIMExceptionNet {
        try {
            // The transfer component gets null; the reason only appears in the error text.
            transfers.cancelSession(key, null);
        } catch (Exception e) {
            throw new EIMExceptionNet("Cannot cancel " + key + (null != reason ? ": " + reason : ""), e);
        }
    }

    /**
     * Accepts or rejects the offered files.
     */
    void sendChatMessage(TransferKey key, String reason, boolean reject) throws EIMExceptionNet {
        try {
            // reject picks between declining and accepting; the reason goes along with either
            // answer.
            transfers.respondToSession(key, reason, reject);
        } catch (IOException e) {
            throw new EIMExceptionNet("Cannot answer " + key, e);
        }
    }

    /**
     * Where the offered files go.
     */
    void sendFile(TransferKey key, File target) {
        transfers.setSessionFile(key, target);
    }

    @Override
    public String toString() {
        // "connected" appears while a session exists, from connect until disconnect or a transport
        // error.
        return "YIM connection " + identity + (null != session ? ", connected" : "");
    }
}
