package com.zalrelix.eim.service.oscar.data.oscar;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.flap.proxy.FlapPacket;
import com.zalrelix.eim.service.flap.proxy.FlapPacketEvent;
import com.zalrelix.eim.service.flap.proxy.FlapPacketListener;
import com.zalrelix.eim.service.flap.proxy.FlapProcessor;
import com.zalrelix.eim.service.flap.proxy.IncomingFlap;
import com.zalrelix.eim.service.flap.proxy.SocketFlapProcessor;
import com.zalrelix.eim.service.flap.proxy.StreamFlapDecoder;
import com.zalrelix.eim.service.flap.proxy.TimedConnection;
import com.zalrelix.eim.service.mailcheck.MailCheckService;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck.MailCheckListener;
import com.zalrelix.eim.service.oscar.ContactDataAccess;
import com.zalrelix.eim.service.oscar.core.session.ContactListConnection;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.SsiService;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.SsiCommand;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.info.NicknameService;
import com.zalrelix.eim.service.oscar.client.net.snac.services.account.AccountModRequest;
import com.zalrelix.eim.service.oscar.client.net.snac.services.account.AccountModService;
import com.zalrelix.eim.service.oscar.client.net.snac.services.details.IcqDetailsService;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.login.AuthFailure;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.login.ClosedFailure;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.login.ConnectionFailure;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.login.KickedFailure;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.Service;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.authorization.AuthorizationManager;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms.ChatRoomManager;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.info.InfoService;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.ConversationManager;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.RequestSender;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status.ProfileService;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status.StatusMessageService;
import com.zalrelix.eim.service.oscar.protocol.cmd.mailcheck.MailCheckCommands;
import com.zalrelix.eim.service.oscar.protocol.snac.info.NicknameResponse;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.ExtraInfoBlock;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.factory.ServiceFactory;
import com.zalrelix.eim.service.oscarcore.flap.channel.FlapEncoder;
import com.zalrelix.eim.service.oscarcore.logging.OscarLogger;
import com.zalrelix.eim.service.oscarcore.logging.LoggerFactory;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacPacketEvent;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;
import com.zalrelix.eim.service.snac.factory.SnacRequestSentEvent;
import com.zalrelix.eim.service.snac.factory.SnacRequestTimeoutEvent;
import com.zalrelix.eim.service.snac.factory.SnacResponseEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One sign-on to AIM or ICQ. It logs on at the authorizer, either with an MD5 hash of the password
 * over the key the server hands out (AIM) or with the roasted password on the FLAP sign-on channel
 * (plain login, ICQ), then signs on to the server the authorizer names with the cookie it gave,
 * agrees the SNAC families and their versions, reads the rate classes and tells the server that
 * the client is ready. Every state change goes to the state listeners.
 */
public class OscarSession implements ContactListConnection {
    private static final OscarLogger logger = LoggerFactory.getLogger("OscarSession");

    /** The FLAP version sent first on every connection. */
    private static final int FLAP_VERSION = 1;

    static final int FAMILY_GENERIC = 0x0001;
    static final int FAMILY_AUTH = 0x0017;

    static final int AUTH_LOGIN_REQUEST = 0x0002;
    static final int AUTH_LOGIN_RESPONSE = 0x0003;
    static final int AUTH_KEY_REQUEST = 0x0006;
    static final int AUTH_KEY_RESPONSE = 0x0007;

    static final int GENERIC_CLIENT_READY = 0x0002;
    static final int GENERIC_HOST_ONLINE = 0x0003;
    static final int GENERIC_RATE_REQUEST = 0x0006;
    static final int GENERIC_RATE_RESPONSE = 0x0007;
    static final int GENERIC_RATE_ACK = 0x0008;
    static final int GENERIC_SERVICE_REQUEST = 0x0004;
    static final int GENERIC_SERVICE_REDIRECT = 0x0005;
    static final int GENERIC_OWN_INFO = 0x000f;
    static final int GENERIC_EXTRA_INFO = 0x0021;
    static final int GENERIC_VERSIONS_REQUEST = 0x0017;
    static final int GENERIC_VERSIONS_RESPONSE = 0x0018;

    static final int TLV_SCREEN_NAME = 0x0001;
    static final int TLV_ROASTED_PASSWORD = 0x0002;
    static final int TLV_CLIENT_NAME = 0x0003;
    static final int TLV_ERROR_URL = 0x0004;
    static final int TLV_SERVER_ADDRESS = 0x0005;
    static final int TLV_COOKIE = 0x0006;
    static final int TLV_ERROR_CODE = 0x0008;
    static final int TLV_DISCONNECT_CODE = 0x0009;
    static final int TLV_FAMILY = 0x000d;
    static final int TLV_COUNTRY = 0x000e;
    static final int TLV_LANGUAGE = 0x000f;
    static final int TLV_DISTRIBUTION = 0x0014;
    static final int TLV_CLIENT_ID = 0x0016;
    static final int TLV_MAJOR = 0x0017;
    static final int TLV_MINOR = 0x0018;
    static final int TLV_POINT = 0x0019;
    static final int TLV_BUILD = 0x001a;
    static final int TLV_PASSWORD_HASH = 0x0025;
    static final int TLV_NEW_HASH = 0x004c;

    /** Appended to the key and the password digest before the log-on hash is taken. */
    private static final String HASH_SUFFIX = "AOL Instant Messenger (SM)";

    /** The XOR table of the roasted password of the plain login. */
    private static final int[] ROAST_TABLE = {
        0xf3, 0x26, 0x81, 0xc4, 0x39, 0x86, 0xdb, 0x92, 0x71, 0xa3, 0xb9, 0xe6, 0x53, 0x7a, 0x95, 0x7c
    };

    /** Tool id and version sent for every family in the client-ready command. */
    private static final int TOOL_ID = 0x0110;
    private static final int TOOL_VERSION = 0x047b;

    private final LoginProperties loginProperties;
    private final ServiceFactory serviceFactory;
    private final Locale locale;
    private final boolean plainLogin;
    private final ContactDataAccess contactData;

    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();
    private final List<ServiceListener> serviceListeners = new CopyOnWriteArrayList<ServiceListener>();
    private final Map<Integer, Service> services = new LinkedHashMap<Integer, Service>();

    private ConnectionState state = ConnectionState.NOT_CONNECTED;
    private StateInfo stateInfo = NormalStateInfo.INSTANCE;
    private SocketFlapProcessor authConnection;
    private SocketFlapProcessor bosConnection;
    private SnacProcessor authSnacs;
    private SnacProcessor bosSnacs;
    private byte[] cookie;
    private int[] serverFamilies = new int[0];
    private final Map<Integer, Integer> familyVersions = new LinkedHashMap<Integer, Integer>();
    private boolean reconnecting = false;
    private boolean closing = false;
    private boolean ownInfoConfirmed = false;
    private SignOn bosSignOn;
    private final Map<Integer, LinkedList<ServiceConnectionListener>> pendingServices = new HashMap<Integer, LinkedList<ServiceConnectionListener>>();
    private final List<SocketFlapProcessor> serviceConnections = new ArrayList<SocketFlapProcessor>();
    private final Map<SnacProcessor, SocketFlapProcessor> serviceProcessors = new HashMap<SnacProcessor, SocketFlapProcessor>();
    private BuddyInfoTracker buddyInfoTracker;
    private InfoService infoService;
    private final IconManager iconManager = new IconManager(this);
    private final ChatRoomManager chatRoomManager = new ChatRoomManager(this);
    private final IconService iconService = new IconService(this);

    private ConversationManager conversationManager;
    private AuthorizationManager authorizationManager;
    private StatusMessageService statusMessageService;
    private ProfileService profileService;
    private SsiService ssiService;
    private NicknameService nicknameService;
    private IcqDetailsService detailsService;
    private final Capabilities capabilities = new Capabilities();
    private final Account account = new Account();
    private final AccountModArbiter accountModArbiter = new AccountModArbiter();
    private final ExternalServices externalServices = new ExternalServices();
    private final SignOnConnection signOnConnection = new SignOnConnection();

    public OscarSession(final LoginProperties loginProperties, final ServiceFactory serviceFactory, final Locale locale, final boolean plainLogin, final ContactDataAccess contactData) {
        if (null == loginProperties) {
            throw new NullPointerException("loginProperties");
        }
        if (null == serviceFactory) {
            throw new NullPointerException("serviceFactory");
        }
        this.loginProperties = loginProperties;
        this.serviceFactory = serviceFactory;
        this.locale = null == locale ? Locale.getDefault() : locale;
        this.plainLogin = plainLogin;
        this.contactData = contactData;
    }

    public LoginProperties getLoginProperties() {
        return loginProperties;
    }

    public ScreenName getScreenName() {
        return loginProperties.getScreenName();
    }

    public ServiceFactory getServiceFactory() {
        return serviceFactory;
    }

    /** Messages and typing notices of the sign-on connection; null before it is open. */
    public synchronized ConversationManager getConversationManager() {
        return conversationManager;
    }

    public synchronized AuthorizationManager getAuthorizationManager() {
        return authorizationManager;
    }

    public synchronized StatusMessageService getStatusMessageService() {
        return statusMessageService;
    }

    public synchronized ProfileService getProfileService() {
        return profileService;
    }

    /** The server-stored buddy and privacy lists; null before the sign-on connection is open. */
    public synchronized SsiService getServices() {
        return ssiService;
    }

    public synchronized NicknameService getNicknameService() {
        return nicknameService;
    }

    /** The ICQ user details (short and full info, own details); null before sign-on. */
    public synchronized IcqDetailsService getDetailsService() {
        return detailsService;
    }

    /** ICQ accounts log on with the plain login. */
    public boolean isIcq() {
        return plainLogin;
    }

    /** The UIN of an ICQ account that logs on with it, or -1 (AIM names, e-mail logins). */
    public long getOwnUin() {
        final String name = loginProperties.getScreenName().getNormalized();
        if (!plainLogin || 0 == name.length() || name.length() > 18) {
            return -1L;
        }
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isDigit(name.charAt(i))) {
                return -1L;
            }
        }
        return Long.parseLong(name);
    }

    public ScreenName getOwnScreenName() {
        return loginProperties.getScreenName();
    }

    /** The presence of the buddies; null before the sign-on connection is open. */
    public synchronized BuddyInfoTracker getBuddyInfoTracker() {
        return buddyInfoTracker;
    }

    public IconManager getIconManager() {
        return iconManager;
    }

    public ChatRoomManager getChatRoomManager() {
        return chatRoomManager;
    }

    /** The own buddy icon. */
    public IconService getIconService() {
        return iconService;
    }

    /** What is known of the own icon (its checksum). */
    public IconService getAvatarInfo() {
        return iconService;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public Account getAccount() {
        return account;
    }

    public ExternalServices getExternalServices() {
        return externalServices;
    }

    public AccountModArbiter getAccountModArbiter() {
        return accountModArbiter;
    }

    /** The connection to the sign-on server. */
    public SignOnConnection getSession() {
        return signOnConnection;
    }

    /** True once the server sent the client's own user info after the sign-on. */
    public synchronized boolean isOwnInfoConfirmed() {
        return ownInfoConfirmed;
    }

    public synchronized ConnectionState getState() {
        return state;
    }

    public synchronized StateInfo getStateInfo() {
        return stateInfo;
    }

    /** True while the session is signing on again after it was online. */
    public synchronized boolean isReconnecting() {
        return reconnecting;
    }

    /** The families the sign-on server offered, with the versions agreed for them. */
    public synchronized Map<Integer, Integer> getFamilyVersions() {
        return Collections.unmodifiableMap(new LinkedHashMap<Integer, Integer>(familyVersions));
    }

    public void addStateListener(final StateListener listener) {
        stateListeners.add(listener);
    }

    public void addServiceListener(final ServiceListener listener) {
        serviceListeners.add(listener);
    }

    public synchronized Service getService(final int family) {
        return services.get(family);
    }

    /**
     * Adds the service of a family; it gets the unasked SNACs of its family and becomes ready when
     * the session is online (at once when it already is).
     */
    public void addService(final Service service) {
        final boolean online;
        synchronized (this) {
            services.put(service.getFamily(), service);
            online = ConnectionState.ONLINE == state;
        }
        for (final ServiceListener listener : serviceListeners) {
            listener.servicesAdded(this, Collections.singletonList(service));
        }
        if (online) {
            service.setReady();
        }
    }

    /** Sends a SNAC on the sign-on connection. */
    public void sendSnac(final Request request) {
        final SnacProcessor snacs;
        synchronized (this) {
            snacs = bosSnacs;
        }
        if (null == snacs) {
            throw new IllegalStateException("Not signed on: " + getState());
        }
        snacs.sendRequest(request);
    }

    /**
     * Starts the log-on at the authorizer; the outcome comes to the state listeners.
     */
    public void connect() {
        synchronized (this) {
            if (ConnectionState.NOT_CONNECTED != state && ConnectionState.FAILED != state && ConnectionState.DISCONNECTED != state) {
                throw new IllegalStateException("Already connecting: " + state);
            }
            reconnecting = ConnectionState.DISCONNECTED == state || ConnectionState.FAILED == state;
            closing = false;
            ownInfoConfirmed = false;
            cookie = null;
            familyVersions.clear();
        }
        setState(ConnectionState.AUTH_CONNECTING, null);
        final IPropertiesConnection properties = loginProperties.getConnectionProperties();
        final SocketFlapProcessor connection = open(properties, new AuthListener());
        synchronized (this) {
            authConnection = connection;
        }
        try {
            connection.connect();
        } catch (IOException e) {
            fail(new LoginFailureInfo(new ConnectionFailure(e)));
        }
    }

    /** Signs off; the state listeners are told DISCONNECTED, on purpose. */
    public void disconnect() {
        final boolean wasActive;
        synchronized (this) {
            closing = true;
            wasActive = ConnectionState.NOT_CONNECTED != state && ConnectionState.FAILED != state && ConnectionState.DISCONNECTED != state;
        }
        closeConnections();
        if (wasActive) {
            setState(ConnectionState.DISCONNECTED, new DisconnectedStateInfo(true, DisconnectedStateInfo.REASON_NONE, null));
        }
    }

    private void closeConnections() {
        final SocketFlapProcessor auth;
        final SocketFlapProcessor bos;
        final List<SocketFlapProcessor> services;
        synchronized (this) {
            auth = authConnection;
            bos = bosConnection;
            authConnection = null;
            bosConnection = null;
            authSnacs = null;
            bosSnacs = null;
            bosSignOn = null;
            pendingServices.clear();
            services = new ArrayList<SocketFlapProcessor>(serviceConnections);
            serviceConnections.clear();
            serviceProcessors.clear();
            // the services stay until the next sign-on replaces them, so the state listeners can
            // still remove their listeners when they hear of the disconnection
            infoService = null;
        }
        accountModArbiter.clear();
        externalServices.clear();
        iconManager.detach();
        chatRoomManager.detach();
        for (final SocketFlapProcessor service : services) {
            service.close();
        }
        if (null != auth) {
            auth.close();
        }
        if (null != bos) {
            bos.close();
        }
    }

    /**
     * A direct connection whose processor gets the listener before any data can come, and which
     * tells the session when the server closes it.
     */
    private SocketFlapProcessor open(final IPropertiesConnection properties, final ConnectionListener listener) {
        return new SocketFlapProcessor(new TimedConnection(properties, loginProperties.getWriteTimeout())) {
            @Override
            protected StreamFlapDecoder createDecoder(final TimedConnection connection) {
                final StreamFlapDecoder decoder = super.createDecoder(connection);
                listener.attach(decoder);
                return decoder;
            }

            @Override
            protected FlapEncoder createStream(final TimedConnection connection) {
                return new FlapEncoder(connection.getConnection()) {
                    @Override
                    public void closeSession(final ISessionSimple s) {
                        super.closeSession(s);
                        listener.closed();
                    }

                    @Override
                    public void caughtException(final ISessionSimple s, final Throwable ex) {
                        super.caughtException(s, ex);
                        listener.failed(ex);
                    }
                };
            }
        };
    }

    private void setState(final ConnectionState newState, final StateInfo info) {
        final ConnectionState old;
        final List<Service> ready;
        synchronized (this) {
            old = state;
            if (old == newState) {
                return;
            }
            state = newState;
            stateInfo = null == info ? NormalStateInfo.INSTANCE : info;
            ready = ConnectionState.ONLINE == newState ? new ArrayList<Service>(services.values()) : Collections.<Service>emptyList();
            if (ConnectionState.ONLINE == newState) {
                reconnecting = false;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("State " + old + " -> " + newState + " (" + info + ')');
        }
        final StateEvent event = new StateEvent(this, old, newState, info);
        for (final StateListener listener : stateListeners) {
            listener.stateChanged(event);
        }
        for (final Service service : ready) {
            service.setReady();
        }
    }

    private void fail(final StateInfo info) {
        synchronized (this) {
            if (ConnectionState.FAILED == state || ConnectionState.DISCONNECTED == state) {
                return;
            }
            closing = true;
        }
        closeConnections();
        setState(ConnectionState.FAILED, info);
    }

    /**
     * The password digest the key response asks for: MD5 over the key, the MD5 of the password and
     * the AIM suffix.
     */
    static byte[] hashPassword(final byte[] key, final String password) {
        try {
            final MessageDigest passwordDigest = MessageDigest.getInstance("MD5");
            final byte[] passwordHash = passwordDigest.digest(password.getBytes(StandardCharsets.ISO_8859_1));
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key);
            digest.update(passwordHash);
            digest.update(HASH_SUFFIX.getBytes(StandardCharsets.US_ASCII));
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is missing from the runtime", e);
        }
    }

    /** The password of the plain login, each byte XORed with the roast table. */
    static byte[] roastPassword(final String password) {
        final byte[] bytes = password.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ ROAST_TABLE[i % ROAST_TABLE.length]);
        }
        return bytes;
    }

    // ---- data helpers ----

    static void writeUShort(final ByteArrayOutputStream out, final int value) {
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }

    static void writeUInt(final ByteArrayOutputStream out, final long value) {
        writeUShort(out, (int) (value >> 16) & 0xffff);
        writeUShort(out, (int) value & 0xffff);
    }

    static void writeTlv(final ByteArrayOutputStream out, final int type, final byte[] value) {
        writeUShort(out, type);
        writeUShort(out, value.length);
        out.write(value, 0, value.length);
    }

    static void writeTlv(final ByteArrayOutputStream out, final int type, final String value) {
        writeTlv(out, type, value.getBytes(StandardCharsets.ISO_8859_1));
    }

    static void writeUShortTlv(final ByteArrayOutputStream out, final int type, final int value) {
        writeUShort(out, type);
        writeUShort(out, 2);
        writeUShort(out, value);
    }

    static void writeUIntTlv(final ByteArrayOutputStream out, final int type, final long value) {
        writeUShort(out, type);
        writeUShort(out, 4);
        writeUInt(out, value);
    }

    static int readUShort(final byte[] data, final int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /** The TLVs from offset to the end; the first of each type counts. A cut-off TLV ends the list. */
    static Map<Integer, byte[]> readTlvs(final byte[] data, final int offset) {
        final Map<Integer, byte[]> tlvs = new HashMap<Integer, byte[]>();
        int pos = offset;
        while (pos + 4 <= data.length) {
            final int type = readUShort(data, pos);
            final int length = readUShort(data, pos + 2);
            pos += 4;
            if (pos + length > data.length) {
                break;
            }
            if (!tlvs.containsKey(type)) {
                final byte[] value = new byte[length];
                System.arraycopy(data, pos, value, 0, length);
                tlvs.put(type, value);
            }
            pos += length;
        }
        return tlvs;
    }

    /** The client identity TLVs of a log-on request. */
    private void writeClientInfo(final ByteArrayOutputStream out) {
        writeTlv(out, TLV_CLIENT_NAME, serviceFactory.getClientName());
        writeUShortTlv(out, TLV_CLIENT_ID, serviceFactory.getClientId());
        writeUShortTlv(out, TLV_MAJOR, serviceFactory.getMajor());
        writeUShortTlv(out, TLV_MINOR, serviceFactory.getMinor());
        writeUShortTlv(out, TLV_POINT, serviceFactory.getPoint());
        writeUShortTlv(out, TLV_BUILD, serviceFactory.getBuild());
        writeUIntTlv(out, TLV_DISTRIBUTION, serviceFactory.getDistribution());
        final String language = locale.getLanguage();
        final String country = locale.getCountry();
        writeTlv(out, TLV_LANGUAGE, 0 == language.length() ? "en" : language.toLowerCase(Locale.ENGLISH));
        writeTlv(out, TLV_COUNTRY, 0 == country.length() ? "us" : country.toLowerCase(Locale.ENGLISH));
    }

    private static void sendFlap(final FlapProcessor processor, final int channel, final byte[] data) {
        processor.sendCommand(new RawFlap(channel, data));
    }

    private static byte[] versionFlap(final byte[] tlvs) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeUInt(out, FLAP_VERSION);
        out.write(tlvs, 0, tlvs.length);
        return out.toByteArray();
    }

    // ---- log-on at the authorizer ----

    /** The response to the key request or the log-on request of the auth channel. */
    private void handleAuthSnac(final SnacPacket packet) {
        if (FAMILY_AUTH != packet.getFamily()) {
            return;
        }
        final byte[] data = packet.getData().toByteArray();
        if (AUTH_KEY_RESPONSE == packet.getSubtype()) {
            final int keyLength = data.length >= 2 ? readUShort(data, 0) : 0;
            if (2 + keyLength > data.length) {
                fail(new LoginFailureInfo(new ClosedFailure(false)));
                return;
            }
            final byte[] key = new byte[keyLength];
            System.arraycopy(data, 2, key, 0, keyLength);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeTlv(out, TLV_SCREEN_NAME, loginProperties.getScreenName().getFormatted());
            writeTlv(out, TLV_PASSWORD_HASH, hashPassword(key, loginProperties.getPassword()));
            writeTlv(out, TLV_NEW_HASH, new byte[0]);
            writeClientInfo(out);
            sendAuthSnac(new RawSnac(FAMILY_AUTH, AUTH_LOGIN_REQUEST, out.toByteArray()));
        } else if (AUTH_LOGIN_RESPONSE == packet.getSubtype()) {
            handleLoginResult(readTlvs(data, 0));
        }
    }

    private void sendAuthSnac(final SnacCommand command) {
        final SnacProcessor snacs;
        synchronized (this) {
            snacs = authSnacs;
        }
        if (null != snacs) {
            snacs.sendRequest(new Request(command, new RequestHandler(true)));
        }
    }

    /**
     * The authorizer either names the sign-on server and hands out the cookie, or gives an error
     * code.
     */
    private void handleLoginResult(final Map<Integer, byte[]> tlvs) {
        final byte[] error = tlvs.get(TLV_ERROR_CODE);
        final byte[] address = tlvs.get(TLV_SERVER_ADDRESS);
        final byte[] newCookie = tlvs.get(TLV_COOKIE);
        if (null != error || null == address || null == newCookie) {
            fail(new LoginFailureInfo(new AuthFailure(null != error && error.length >= 2 ? readUShort(error, 0) : 0)));
            return;
        }
        final SocketFlapProcessor auth;
        synchronized (this) {
            cookie = newCookie;
            auth = authConnection;
            authConnection = null;
            authSnacs = null;
        }
        if (null != auth) {
            auth.close();
        }
        connectBos(new String(address, StandardCharsets.ISO_8859_1));
    }

    // ---- sign-on to the server the authorizer named ----

    private void connectBos(final String address) {
        final IPropertiesConnection properties = loginProperties.getConnectionProperties().clone();
        setAddress(properties, address);
        setState(ConnectionState.CONNECTING, null);
        final SocketFlapProcessor connection = open(properties, new BosListener());
        synchronized (this) {
            bosConnection = connection;
        }
        try {
            connection.connect();
        } catch (IOException e) {
            fail(new LoginFailureInfo(new ConnectionFailure(e)));
        }
    }

    private void handleBosSnac(final SnacPacket packet) {
        final SignOn signOn;
        synchronized (this) {
            signOn = bosSignOn;
        }
        if (null != signOn && signOn.handle(packet)) {
            return;
        }
        if (FAMILY_GENERIC == packet.getFamily()) {
            switch (packet.getSubtype()) {
                case GENERIC_OWN_INFO:
                    synchronized (this) {
                        ownInfoConfirmed = true;
                    }
                    return;
                case GENERIC_SERVICE_REDIRECT:
                    onServiceRedirect(readTlvs(packet.getData().toByteArray(), 0));
                    return;
                case GENERIC_EXTRA_INFO:
                    final InfoService info;
                    synchronized (this) {
                        info = infoService;
                    }
                    final List<ExtraInfoBlock> blocks = ExtraInfoBlock.readBlocks(packet.getData(), 0);
                    iconService.extraInfoReceived(blocks);
                    if (null != info) {
                        info.extraInfoReceived(blocks);
                    }
                    return;
                default:
                    break;
            }
        }
        final Service service = getService(packet.getFamily());
        if (null != service) {
            service.handleSnac(packet);
        }
    }

    /**
     * The generic-family steps that follow the cookie on every connection: the server lists its
     * families, the client asks for the versions of those it speaks, reads and acknowledges the rate
     * classes and says it is ready. Then the connection is usable.
     */
    private final class SignOn {
        private final SnacProcessor snacs;
        private final Request.Listener replies;
        private final Runnable ready;
        private final Map<Integer, Integer> versions = new LinkedHashMap<Integer, Integer>();
        private boolean done = false;

        SignOn(final SnacProcessor snacs, final Request.Listener replies, final Runnable ready) {
            this.snacs = snacs;
            this.replies = replies;
            this.ready = ready;
        }

        /** @return true when the SNAC was a step of the sign-on */
        boolean handle(final SnacPacket packet) {
            if (FAMILY_GENERIC != packet.getFamily()) {
                return false;
            }
            final byte[] data = packet.getData().toByteArray();
            switch (packet.getSubtype()) {
                case GENERIC_HOST_ONLINE:
                    onHostOnline(data);
                    return true;
                case GENERIC_VERSIONS_RESPONSE:
                    send(GENERIC_RATE_REQUEST, new byte[0]);
                    return true;
                case GENERIC_RATE_RESPONSE:
                    onRateInfo(data);
                    return true;
                default:
                    return false;
            }
        }

        synchronized Map<Integer, Integer> getVersions() {
            return new LinkedHashMap<Integer, Integer>(versions);
        }

        private void send(final int subtype, final byte[] data) {
            snacs.sendRequest(new Request(new RawSnac(FAMILY_GENERIC, subtype, data), replies));
        }

        private void onHostOnline(final byte[] data) {
            final int[] offered = new int[data.length / 2];
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            synchronized (this) {
                versions.clear();
                for (int i = 0; i < offered.length; i++) {
                    offered[i] = readUShort(data, i * 2);
                    final int version = serviceFactory.getFamilyVersion(offered[i]);
                    if (version >= 0) {
                        versions.put(offered[i], version);
                        writeUShort(out, offered[i]);
                        writeUShort(out, version);
                    }
                }
            }
            synchronized (OscarSession.this) {
                if (this == bosSignOn) {
                    serverFamilies = offered;
                    familyVersions.clear();
                    familyVersions.putAll(getVersions());
                }
            }
            send(GENERIC_VERSIONS_REQUEST, out.toByteArray());
        }

        /** The rate classes are acknowledged by their ids, then the client is ready for every agreed family. */
        private void onRateInfo(final byte[] data) {
            synchronized (this) {
                if (done) {
                    return;
                }
                done = true;
            }
            final int count = data.length >= 2 ? readUShort(data, 0) : 0;
            final ByteArrayOutputStream ack = new ByteArrayOutputStream();
            for (int i = 1; i <= count; i++) {
                writeUShort(ack, i);
            }
            send(GENERIC_RATE_ACK, ack.toByteArray());

            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (final Map.Entry<Integer, Integer> entry : getVersions().entrySet()) {
                writeUShort(out, entry.getKey());
                writeUShort(out, entry.getValue());
                writeUShort(out, TOOL_ID);
                writeUShort(out, TOOL_VERSION);
            }
            send(GENERIC_CLIENT_READY, out.toByteArray());
            ready.run();
        }
    }

    // ---- connections to the services of other families ----

    /**
     * Told when the connection to the server of a family that the sign-on server does not carry
     * itself is ready, or could not be made.
     */
    public interface ServiceConnectionListener {
        void serviceConnected(int family, SnacProcessor snacs);

        void serviceFailed(int family);

        /** The connection, ready before, has ended. */
        void serviceClosed(int family, SnacProcessor snacs);
    }

    /**
     * Asks the sign-on server where the family is served; the connection made there with the
     * cookie it hands out goes to the listener once it is signed on. Redirects come in the order
     * of the requests.
     *
     * @param extraTlvs TLVs that follow the family in the request (the room of a chat), or null
     */
    public void requestService(final int family, final byte[] extraTlvs, final ServiceConnectionListener listener) {
        synchronized (this) {
            LinkedList<ServiceConnectionListener> waiting = pendingServices.get(family);
            if (null == waiting) {
                waiting = new LinkedList<ServiceConnectionListener>();
                pendingServices.put(family, waiting);
            }
            waiting.add(listener);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeUShort(out, family);
        if (null != extraTlvs) {
            out.write(extraTlvs, 0, extraTlvs.length);
        }
        sendSnac(new Request(new RawSnac(FAMILY_GENERIC, GENERIC_SERVICE_REQUEST, out.toByteArray()), new RequestHandler(false)));
    }

    private void onServiceRedirect(final Map<Integer, byte[]> tlvs) {
        final byte[] familyTlv = tlvs.get(TLV_FAMILY);
        final byte[] address = tlvs.get(TLV_SERVER_ADDRESS);
        final byte[] serviceCookie = tlvs.get(TLV_COOKIE);
        if (null == familyTlv || familyTlv.length < 2) {
            return;
        }
        final int family = readUShort(familyTlv, 0);
        final ServiceConnectionListener listener;
        synchronized (this) {
            final LinkedList<ServiceConnectionListener> waiting = pendingServices.get(family);
            listener = null == waiting ? null : waiting.poll();
        }
        if (null == listener) {
            return;
        }
        if (null == address || null == serviceCookie) {
            listener.serviceFailed(family);
            return;
        }
        final IPropertiesConnection properties = loginProperties.getConnectionProperties().clone();
        setAddress(properties, new String(address, StandardCharsets.ISO_8859_1));
        final ExternalListener external = new ExternalListener(family, serviceCookie, listener);
        final SocketFlapProcessor connection = open(properties, external);
        external.connection = connection;
        synchronized (this) {
            serviceConnections.add(connection);
        }
        try {
            connection.connect();
        } catch (IOException e) {
            logger.warn("Could not connect to the server of family 0x" + Integer.toHexString(family), e);
            listener.serviceFailed(family);
        }
    }

    /** Closes the connection of a service that was handed to a listener. */
    public void closeService(final SnacProcessor snacs) {
        final SocketFlapProcessor connection;
        synchronized (this) {
            connection = serviceProcessors.remove(snacs);
            if (null != connection) {
                serviceConnections.remove(connection);
            }
        }
        if (null != connection) {
            connection.close();
        }
    }

    /** "host:port" or a bare host, which keeps the port the properties have. */
    private static void setAddress(final IPropertiesConnection properties, final String address) {
        final int colon = address.lastIndexOf(':');
        if (colon >= 0) {
            properties.setHostName(address.substring(0, colon));
            properties.setPort(Integer.parseInt(address.substring(colon + 1).trim()));
        } else {
            properties.setHostName(address);
        }
    }

    /**
     * The server closed the connection or sent its channel 4 goodbye. Before the session is online
     * this fails the log-on; after, it ends the session, telling whether the name signed on
     * elsewhere.
     */
    private void onServerClosed(final int reasonCode) {
        final ConnectionState current;
        synchronized (this) {
            if (closing) {
                return;
            }
            current = state;
        }
        if (ConnectionState.ONLINE == current) {
            synchronized (this) {
                closing = true;
            }
            closeConnections();
            setState(ConnectionState.DISCONNECTED, new DisconnectedStateInfo(false, reasonCode == 1 ? DisconnectedStateInfo.REASON_SIGNED_ON_ELSEWHERE : DisconnectedStateInfo.REASON_NONE, null));
        } else if (reasonCode > 0) {
            fail(new LoginFailureInfo(new KickedFailure(reasonCode)));
        } else {
            fail(new LoginFailureInfo(new ClosedFailure(false)));
        }
    }

    @Override
    public String toString() {
        return "OscarSession{" + loginProperties.getScreenName() + ", " + getState() + '}';
    }

    // ---- listeners of the two connections ----

    /** The flaps of one connection: channel 1 greets, channel 2 carries SNACs, channel 4 says goodbye. */
    private abstract class ConnectionListener implements FlapPacketListener {
        private boolean done = false;

        final void attach(final FlapProcessor processor) {
            final SnacProcessor snacs = new SnacProcessor(processor);
            snacs.addPacketListener(new SnacProcessor.PacketListener() {
                public void onSnacPacket(final SnacPacketEvent event) {
                    onSnac(event.getSnacPacket());
                }
            });
            processor.addPacketListener(this);
            attached(snacs);
        }

        abstract void attached(SnacProcessor snacs);

        abstract void onHello(FlapProcessor processor);

        abstract void onSnac(SnacPacket packet);

        abstract void onGoodbye(Map<Integer, byte[]> tlvs);

        public ListenerResult onPacket(final FlapPacketEvent event) {
            final IncomingFlap flap = event.getPacket();
            if (FlapPacket.CHANNEL_1 == flap.getChannel()) {
                onHello(event.getProcessor());
            } else if (FlapPacket.CHANNEL_4 == flap.getChannel()) {
                synchronized (this) {
                    done = true;
                }
                onGoodbye(readTlvs(flap.getData().toByteArray(), 0));
            }
            return ListenerResult.CONTINUE_PROCESSING;
        }

        final void closed() {
            synchronized (this) {
                if (done) {
                    return;
                }
                done = true;
            }
            onClosed();
        }

        abstract void onClosed();

        final void failed(final Throwable ex) {
            logger.warn("Connection error", ex);
        }
    }

    private final class AuthListener extends ConnectionListener {
        void attached(final SnacProcessor snacs) {
            synchronized (OscarSession.this) {
                authSnacs = snacs;
            }
        }

        /**
         * A plain login sends the roasted password with the FLAP version; otherwise the version
         * goes alone and the key is asked for.
         */
        void onHello(final FlapProcessor processor) {
            setState(ConnectionState.AUTHORIZING, null);
            if (plainLogin) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                writeTlv(out, TLV_SCREEN_NAME, loginProperties.getScreenName().getFormatted());
                writeTlv(out, TLV_ROASTED_PASSWORD, roastPassword(loginProperties.getPassword()));
                writeClientInfo(out);
                sendFlap(processor, FlapPacket.CHANNEL_1, versionFlap(out.toByteArray()));
            } else {
                sendFlap(processor, FlapPacket.CHANNEL_1, versionFlap(new byte[0]));
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                writeTlv(out, TLV_SCREEN_NAME, loginProperties.getScreenName().getFormatted());
                sendAuthSnac(new RawSnac(FAMILY_AUTH, AUTH_KEY_REQUEST, out.toByteArray()));
            }
        }

        void onSnac(final SnacPacket packet) {
            handleAuthSnac(packet);
        }

        /** The plain login is answered on channel 4 with the same TLVs as the log-on response. */
        void onGoodbye(final Map<Integer, byte[]> tlvs) {
            synchronized (OscarSession.this) {
                if (null != cookie) {
                    return;
                }
            }
            handleLoginResult(tlvs);
        }

        void onClosed() {
            synchronized (OscarSession.this) {
                if (null != cookie) {
                    return;
                }
            }
            onServerClosed(0);
        }
    }

    private final class BosListener extends ConnectionListener {
        /** The services of the sign-on connection listen to its SNACs from the start. */
        void attached(final SnacProcessor snacs) {
            synchronized (OscarSession.this) {
                bosSnacs = snacs;
                bosSignOn = new SignOn(snacs, new RequestHandler(false), new Runnable() {
                    public void run() {
                        final Runnable online = new Runnable() {
                            public void run() {
                                setState(ConnectionState.ONLINE, null);
                                if (!plainLogin) {
                                    accountModArbiter.connect();
                                }
                            }
                        };
                        final SsiService ssi;
                        synchronized (OscarSession.this) {
                            ssi = ssiService;
                        }
                        // the contact-list code reads the server-stored list when the session goes
                        // online, so where the server keeps one it is loaded first
                        if (null != ssi && getFamilyVersions().containsKey(SsiCommand.FAMILY)) {
                            ssi.requestList(online);
                        } else {
                            online.run();
                        }
                    }
                });
                snacs.getCmdFactoryMgr().registerFactory(NicknameResponse.FACTORY);
                conversationManager = new ConversationManager(snacs);
                conversationManager.setRequestSender(new RequestSender(snacs, getOwnUin()));
                authorizationManager = new AuthorizationManager(snacs);
                statusMessageService = new StatusMessageService(snacs);
                profileService = new ProfileService(snacs);
                ssiService = new SsiService(snacs);
                nicknameService = new NicknameService(snacs, getOwnUin());
                detailsService = new IcqDetailsService(snacs, getOwnUin(), nicknameService);
                buddyInfoTracker = new BuddyInfoTracker(snacs);
                infoService = new InfoService(OscarSession.this);
            }
            iconManager.attach(snacs);
            chatRoomManager.attach(snacs);
            addService(infoService);
        }

        void onHello(final FlapProcessor processor) {
            final byte[] sessionCookie;
            synchronized (OscarSession.this) {
                sessionCookie = cookie;
            }
            setState(ConnectionState.SIGNING_ON, null);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeTlv(out, TLV_COOKIE, sessionCookie);
            sendFlap(processor, FlapPacket.CHANNEL_1, versionFlap(out.toByteArray()));
        }

        void onSnac(final SnacPacket packet) {
            handleBosSnac(packet);
        }

        void onGoodbye(final Map<Integer, byte[]> tlvs) {
            final byte[] code = tlvs.get(TLV_DISCONNECT_CODE);
            onServerClosed(null != code && code.length >= 2 ? readUShort(code, 0) : 0);
        }

        void onClosed() {
            onServerClosed(0);
        }
    }

    /**
     * The connection to the server of one more family: it signs on with the cookie of the redirect
     * and is handed to the listener once ready; the listener's own SNAC listeners get the rest.
     */
    private final class ExternalListener extends ConnectionListener {
        private final int family;
        private final byte[] serviceCookie;
        private final ServiceConnectionListener listener;
        private SignOn signOn;
        private SnacProcessor processor;
        private boolean ready = false;
        private volatile SocketFlapProcessor connection;

        ExternalListener(final int family, final byte[] serviceCookie, final ServiceConnectionListener listener) {
            this.family = family;
            this.serviceCookie = serviceCookie;
            this.listener = listener;
        }

        void attached(final SnacProcessor snacs) {
            final Request.Listener replies = new Request.Listener() {
                public void onSent(final SnacRequestSentEvent event) {
                }

                public void onResponse(final SnacResponseEvent event) {
                    onSnac(event.getSnacPacket());
                }

                public void onTimeout(final SnacRequestTimeoutEvent event) {
                    logger.warn("No reply from the server of family 0x" + Integer.toHexString(family) + " to " + event, null);
                }
            };
            synchronized (this) {
                processor = snacs;
                signOn = new SignOn(snacs, replies, new Runnable() {
                    public void run() {
                        synchronized (ExternalListener.this) {
                            ready = true;
                        }
                        synchronized (OscarSession.this) {
                            if (null != connection) {
                                serviceProcessors.put(snacs, connection);
                            }
                        }
                        listener.serviceConnected(family, snacs);
                    }
                });
            }
        }

        void onHello(final FlapProcessor processor) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeTlv(out, TLV_COOKIE, serviceCookie);
            sendFlap(processor, FlapPacket.CHANNEL_1, versionFlap(out.toByteArray()));
        }

        void onSnac(final SnacPacket packet) {
            final SignOn current;
            synchronized (this) {
                current = signOn;
            }
            if (null != current) {
                current.handle(packet);
            }
        }

        void onGoodbye(final Map<Integer, byte[]> tlvs) {
            onClosed();
        }

        /** A connection that ends before it was ready is reported as failed, after as closed. */
        void onClosed() {
            final boolean wasReady;
            final SnacProcessor snacs;
            synchronized (this) {
                wasReady = ready;
                snacs = processor;
            }
            synchronized (OscarSession.this) {
                serviceProcessors.remove(snacs);
                serviceConnections.remove(connection);
            }
            if (!wasReady) {
                listener.serviceFailed(family);
            } else {
                listener.serviceClosed(family, snacs);
            }
        }
    }

    /** Replies to the session's own requests go the same way as unasked SNACs. */
    private final class RequestHandler implements Request.Listener {
        private final boolean auth;

        RequestHandler(final boolean auth) {
            this.auth = auth;
        }

        public void onSent(final SnacRequestSentEvent event) {
        }

        public void onResponse(final SnacResponseEvent event) {
            if (auth) {
                handleAuthSnac(event.getSnacPacket());
            } else {
                handleBosSnac(event.getSnacPacket());
            }
        }

        public void onTimeout(final SnacRequestTimeoutEvent event) {
            logger.warn("No reply to " + event, null);
        }
    }

    /**
     * The capabilities of the buddies, as stored with the contacts when their status came.
     */
    public final class Capabilities {
        /**
         * @return the capability flags of the buddy, or -1 when they are not known
         */
        public int getFlags(final ScreenName buddy) {
            return null == contactData ? -1 : contactData.getCapabilities(buddy);
        }
    }

    /**
     * The signed-on account. Its screen name may be given another format (spacing and letter case)
     * but not changed otherwise.
     */
    public final class Account {
        public ScreenName getScreenName() {
            return loginProperties.getScreenName();
        }

        /** The name the account logs on with, as typed. */
        public String getName() {
            return loginProperties.getScreenName().getName();
        }

        /** True when the name is the account's own screen name in another format. */
        public boolean isValidFormat(final String format) {
            return null != format && 0 != format.trim().length()
                    && ScreenName.normalize(format).equals(loginProperties.getScreenName().getNormalized());
        }
    }

    /**
     * The SNACs of the sign-on connection.
     */
    public final class SignOnConnection {
        /**
         * Sets the ICQ status flags (DND, N/A, occupied, free for chat) sent with the own status.
         */
        public void setStatusTime(final long statusFlags) {
            final ProfileService profile = getProfileService();
            if (null != profile) {
                profile.setStatusFlags(statusFlags);
            }
        }

        /** @return the SNAC processor of the sign-on connection, or null before it is open */
        public SnacProcessor getSnacProcessor() {
            synchronized (OscarSession.this) {
                return bosSnacs;
            }
        }
    }

    /**
     * Holds the admin service once its connection is ready; AIM sessions ask for it when they are
     * online.
     */
    public final class AccountModArbiter implements ServiceConnectionListener {
        private AccountModService service;

        void connect() {
            synchronized (this) {
                service = null;
            }
            requestService(AccountModRequest.FAMILY, null, this);
        }

        /** @return the admin service, or null while it is not (or no longer) available */
        public synchronized AccountModService getAccountModService() {
            return service;
        }

        public void serviceConnected(final int family, final SnacProcessor snacs) {
            synchronized (this) {
                service = new AccountModService(snacs);
            }
        }

        public void serviceFailed(final int family) {
            clear();
            logger.warn("The admin service is not available", null);
        }

        public void serviceClosed(final int family, final SnacProcessor snacs) {
            clear();
        }

        synchronized void clear() {
            service = null;
        }
    }

    /**
     * The services of the families that other servers carry and the session asks for once online:
     * the mail check (family 0x18). A service that connects before start waits for it.
     */
    public final class ExternalServices implements ServiceConnectionListener {
        private final CopyOnWriteArrayList<MailCheckListener> mailCheckListeners = new CopyOnWriteArrayList<MailCheckListener>();
        private MailCheckService mailCheckService;
        private boolean started = false;

        /** The listener hears the mail-check service now and each one that connects later. */
        public void addListener(final MailCheckListener listener) {
            mailCheckListeners.addIfAbsent(listener);
            final MailCheckService mail = getMailCheckService();
            if (null != mail) {
                mail.addListener(listener);
            }
        }

        public void removeListener(final MailCheckListener listener) {
            mailCheckListeners.remove(listener);
            final MailCheckService mail = getMailCheckService();
            if (null != mail) {
                mail.removeListener(listener);
            }
        }

        /** Asks the sign-on server where each family is served; the connections follow later. */
        public void requestServices() {
            clear();
            requestService(MailCheckCommands.FAMILY, null, this);
        }

        /** Starts the services connected so far; those that connect later start at once. */
        public void start() {
            final MailCheckService mail;
            synchronized (this) {
                started = true;
                mail = mailCheckService;
            }
            if (null != mail) {
                mail.serviceConnected();
            }
        }

        /** @return the mail-check service, or null while it is not (or no longer) available */
        public synchronized MailCheckService getMailCheckService() {
            return mailCheckService;
        }

        public void serviceConnected(final int family, final SnacProcessor snacs) {
            final MailCheckService mail = new MailCheckService(snacs);
            for (final MailCheckListener listener : mailCheckListeners) {
                mail.addListener(listener);
            }
            final boolean start;
            synchronized (this) {
                mailCheckService = mail;
                start = started;
            }
            if (start) {
                mail.serviceConnected();
            }
        }

        public void serviceFailed(final int family) {
            clear();
            logger.warn("The mail-check service is not available", null);
        }

        public void serviceClosed(final int family, final SnacProcessor snacs) {
            clear();
        }

        synchronized void clear() {
            mailCheckService = null;
            started = false;
        }
    }

    /** A flap whose data is written as given. */
    private static final class RawFlap extends FlapPacket {
        private final byte[] data;

        RawFlap(final int channel, final byte[] data) {
            super(channel);
            this.data = data;
        }

        @Override
        public void writeTo(final java.io.OutputStream stream) throws IOException {
            stream.write(data);
        }
    }

    /** A SNAC whose data is written as given. */
    private static final class RawSnac extends SnacCommand {
        private final byte[] data;

        RawSnac(final int family, final int subtype, final byte[] data) {
            super(family, subtype);
            this.data = data;
        }

        @Override
        public void writeData(final java.io.OutputStream out) throws IOException {
            out.write(data);
        }
    }
}
