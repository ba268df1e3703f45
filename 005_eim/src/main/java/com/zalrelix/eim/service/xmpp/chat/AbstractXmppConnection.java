package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.comm.FactorySession;
import com.zalrelix.comm.IHandlerPacket;
import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import com.zalrelix.comm.ISessionSecure;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.xmpp.chat.bind.BindListener;
import com.zalrelix.eim.service.xmpp.chat.util.FormUtils;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.decoder.PacketDecoder;
import com.zalrelix.eim.service.xmpp.error.PresencePacket;
import com.zalrelix.eim.service.xmpp.error.Stanza;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/*
 * The superclass for accessing and maintaining a connection to an XMPP server. An XmppConnectionConfig must be
 * specified with the host and port to use to access the server.
 *
 * Received data is decoded by the PacketDecoder, which pushes complete packets to the PacketHandler;
 * this connection is the IHandlerPacket of the session.
 *
 * When something must be sent to an xmpp server, a packet is created, filled with data and
 * passed to sendPacket, which hands it to the PacketSender.
 */
public abstract class AbstractXmppConnection implements IHandlerPacket
{
	/**
	 * Both flags are read once when the class loads, so later changes to the log level do not
	 * reach them.
	 */
	private final static EIMLogger LOG = EIMLogger.getInstance();
	private final static boolean debugConnEnabled = LOG.canLogInfo(EIMLogger.LogModule.XMPP_CONN);
	private final static boolean debugPacketEnabled = LOG.canLogInfo(EIMLogger.LogModule.XMPP_PACKET);
	public static boolean debugEnabled = false;

	/**
	 * The copy-on-write set lets onAuthenticationStarted iterate over a snapshot while listeners
	 * are added, and it drops a listener that is added twice.
	 */
	private static final Set<SessionListener> connectionListeners = new CopyOnWriteArraySet<SessionListener>();

	static
	{
		try
		{
			// True only when the system property "lib.debugEnabled" is "true", ignoring case; if
			// reading it fails, the error is logged and the flag stays false.
			debugEnabled = Boolean.getBoolean("lib.debugEnabled");
		}
		catch (Exception e)
		{
			LOG.traceErrError(LogModule.XMPP, e);
		}
		// Runs once per class load, before any connection exists.
		PacketTimeout.init();
	}

	protected PacketSender packetSender = null;
	protected PacketHandler packetHandler = null;
	private ChatManager chatManager = null;
	private RegistrationManager roster = null;
	private SaslAuthenticator sasl = new SaslAuthenticator(this);

	private Collection<String> features;
	private boolean compressed;
	private OutgoingPacket config;

	private long connectTime = 0;


	private Throwable connectionException = null;
	private BindListener connectionListener = null;
	private ISessionSimple session = null;

	String streamId = null;
	private boolean connected = false;
	private boolean running = true;
	private boolean closed = false;
	private String userName = null;
	private String userJid = null;
	private boolean loggedIn = false;//used at the xmpp level (set by onUserAuthenticated)
	private boolean secureFlag = false;
	private boolean loggingIn = false;
	private boolean secure = false;


	public AbstractXmppConnection(OutgoingPacket config)
	{
		this.config = config;
	}

	/**
	 *
	 * @return the stream id, or null if not connected
	 */
	public String getStreamId()
	{
		// A stream id that is still stored is hidden once the connection is closed or no longer
		// connected.
		if (!isConnected())
		{
			return null;
		}
		return streamId;
	}

	/**
	 *
	 * @return the xmpp domain name
	 */
	public String getServerName()
	{
		return config.getHost();
	}

	public String getHost()
	{
		return config.getHostName();
	}

	public int getPort()
	{
		return config.getPort();
	}

	/**
	 * Returns the full XMPP address of the user that is logged in to the connection or
	 * <tt>null</tt> if not logged in yet. An XMPP address is in the form
	 * username@server/resource.
	 *
	 * @return the full XMPP address of the user logged in or null if not logged in yet.
	 */
	public String getUser()
	{
		if (!isLoggedIn())
		{
			return null;
		}
		return userJid;
	}

	/**
	 * Logs in to the server. SASL authentication is used if it is enabled and the server
	 * offers a usable mechanism, otherwise the non-SASL authentication is used.
	 *
	 * To login anonymously see {@link #loginAnonymously()}.
	 *
	 * @param username the username.
	 * @param password the password.
	 * @param resource the resource.
	 * @param mode the mode passed to the SASL authentication.
	 * @throws IllegalStateException if not connected to the server, or already logged in
	 *                               to the server.
	 * @throws AccountException if an error occurs while trying to authenticate.
	 */
	public synchronized void login(String username, String password, String resource, int mode)
		throws AccountException
	{
		// Once closeSession has cleared running, login returns quietly instead of throwing.
		if (!running)
		{
			LOG.traceWarn(LogModule.XMPP_CONN, " Login stopped because error has occured");
			return;
		}

		if (!isConnected())
		{
			throw new IllegalStateException("Not connected to server.");
		}
		if (loggedIn)
		{
			throw new IllegalStateException("Already logged in to server.");
		}
		// Do partial version of nameprep on the username.
		username = username.toLowerCase().trim();

		sasl.reset();
		loggingIn = true;

		// SASL is used only when it is enabled and a mechanism is usable; the non-SASL path always
		// passes 0 and ignores mode.
		if (config.isEnabled() && sasl.hasUsableMechanisms())
		{
			sasl.sendMessage(username, password, resource, mode);
		}
		else
		{
			//old autentification
			NonSaslAuth nonSaslAuth = new NonSaslAuth(this);
			nonSaslAuth.sendMessage(username, password, resource, 0);
		}
	}

	/**
	 * Logs in to the server anonymously, using SASL if it is enabled and anonymous
	 * authentication is offered, otherwise the non-SASL authentication.
	 *
	 * @throws AccountException if an error occurs while trying to authenticate.
	 * @throws IllegalStateException if not connected to the server, or already logged in
	 *                               to the server.
	 */
	public synchronized void loginAnonymously() throws AccountException
	{
		if (!isConnected())
		{
			throw new IllegalStateException("Not connected to server.");
		}
		if (loggedIn)
		{
			throw new IllegalStateException("Already logged in to server.");
		}

		loggingIn = true;
		if (config.isEnabled() && sasl.isAnonymousOffered())
		{
			sasl.close();
		}
		else
		{
			//old autentification
			NonSaslAuth nonSaslAuth = new NonSaslAuth(this);
			nonSaslAuth.close();
		}
	}

	/**
	 * Returns the roster for the user, creating it on first use.
	 *
	 * @return the user's roster.
	 */
	public synchronized RegistrationManager getRoster()
	{
		// Created on first use; the method is synchronized so each connection gets a single
		// instance.
		if (roster == null)
		{
			roster = new RegistrationManager(this);
		}
		return roster;
	}

	public synchronized ChatManager getBindManager() {
		if (chatManager == null) chatManager = new ChatManager(this);
		return chatManager;
	}

	/**
	 * Returns true if currently connected to the XMPP server. The connection must be connected
	 * but not necessarilly authenticated.
	 * @return true if currently connected to the XMPP server.
	 */
	public boolean isConnected()
	{
		// connected is set by onAuthenticationStarted and cleared by disconnect.
		return connected && !closed;
	}

	/**
	 * Returns true if the connection is made using a secured socket.
	 * @return true if the connection to the server is secure.
	 */
	public boolean isSecure()
	{
		return isTlsActive();
	}

	/**
	 * Returns true if currently authenticated.
	 * @return true if currently authenticated.
	 */
	public boolean isLoggedIn()
	{
		return loggedIn;
	}

	public boolean isLoggingIn()
	{
		return loggingIn;
	}

	/**
	 * The flags are cleared first, so isConnected is already false while the handler and sender
	 * stop. A second call finds both null and only resets the flags.
	 */
	public final void disconnect()
	{
		//rememder secure status
		setSecureFlag(loggedIn);

		loggedIn = false;
		loggingIn = false;
		connected = false;

		if (null != packetHandler)
		{
			packetHandler.stop();
			packetHandler.release();
			packetHandler = null;
		}
		if (null != packetSender)
		{
			packetSender.stop();
			packetSender.release();
			packetSender = null;
		}
		secureFlag = false;
	}

	protected void sendPacketAndClose(PresencePacket packet)
	{
		// The presence is only attempted while connected. A send failure is logged, and the
		// session is still closed and the sender stopped.
		if (isConnected())
		{
			try
			{
				sendPacket(packet);
			} catch (Throwable ex)
			{
				LOG.traceErrError(LogModule.XMPP_CONN, ex);
			}
		}
		if (session != null)
		{
			session.close();
		}
		// The sender is stopped but not nulled, so a later sendPresenceOrDisconnect still takes
		// this path rather than disconnect.
		if (packetSender != null)
		{
			packetSender.stop();
		}
	}

	public void sendUnavailablePresence()
	{
		sendPresenceOrDisconnect(new PresencePacket(PresencePacket.PresenceType.unavailable));
	}

	public void sendPresenceOrDisconnect(PresencePacket packet)
	{
		// Either part is missing before connect or after disconnect; then nothing is sent.
		if (packetHandler == null || packetSender == null)
		{
			disconnect();
		}
		else
		{
			sendPacketAndClose(packet);
		}
	}
	/**
	 * Sends the specified packet to the server.
	 *
	 * @param packet the packet to send.
	 */
	public void sendPacket(Stanza packet) throws IllegalStateException
	{
		if (!isConnected())
		{
			// Sending while disconnected also closes the session before throwing.
			if (null != session)
			{
				session.close();
			}
			throw new IllegalStateException("Not connected to server: " + packet.toXml());
		}
		if (packet == null)
		{
			throw new NullPointerException("Packet is null.");
		}
		packetSender.sendStanza(packet);
	}

	public void addPacketListener(PacketListener listener, PacketFilter filter)
	{
		if (!isConnected())
		{
			throw new IllegalStateException("Not connected to server.");
		}
		packetHandler.addListener(listener, filter);
	}

	public void removePacketListener(PacketListener listener)
	{
		// Unlike addPacketListener there is no connected check; packetHandler is null before
		// connect and after disconnect.
		packetHandler.removeListener( listener);
	}

	public void addSentPacketListener(PacketListener listener, PacketFilter filter)
	{
		if (!isConnected())
		{
			throw new IllegalStateException("Not connected to server.");
		}
		packetSender.addListener(listener, filter);
	}

	public void removeSentPacketListener(PacketListener listener)
	{
		packetSender.removeListener(listener);
	}

	/**
	 * Adds an interceptor that sees each stanza the filter (null: any) accepts before it is sent.
	 */
	public void addPacketInterceptor(PacketInterceptor interceptor, PacketFilter filter)
	{
		if (!isConnected())
		{
			throw new IllegalStateException("Not connected to server.");
		}

		packetSender.addInterceptor(interceptor, filter);
	}

	/**
	 * Returns a new PendingReply for the specified filter.
	 *
	 * @param packetFilter the packet filter to use.
	 * @return a new pending reply.
	 */
	public PendingReply collectReply(PacketFilter packetFilter)
	{
		// packetHandler is null before connect and after disconnect.
		return packetHandler.collectReply(packetFilter);
	}

	/**
	 * Adds a callback that will be notified of received packets.
	 *
	 * @param callback a packet callback.
	 */
	public void addRosterListener(XmppCallback callback)
	{
		if (!isConnected())
		{
			throw new IllegalStateException("Not connected to server.");
		}

		// Not being connected throws, but a null callback or a missing handler is ignored.
		if (callback == null || packetHandler == null)
		{
			return;
		}
		// Preventing listeners from being added twice.
		if (!((Collection)packetHandler.callbacks).contains(callback))
		{
			((Collection)packetHandler.callbacks).add(callback);
		}
	}

	/**
	 * Removes a packet listener.
	 *
	 * @param listener the packet listener to remove.
	 */
	public void removeRosterListener(XmppCallback listener)
	{
		packetHandler.callbacks.remove(listener);
	}

	/**
	 * Adds a listener that will be notified when a connection is established.
	 *
	 * @param listener a connection listener.
	 */
	public static void addConnectionListener(SessionListener listener)
	{
		((Set) connectionListeners).add(listener);
	}

	/**
	 * Sent at connect, again after the TLS handshake and again after compression starts, because
	 * each of these restarts the XML stream. The "to" host may have been replaced by
	 * onUserAuthenticated.
	 */
	void sendStreamHeader() throws IOException
	{
		StringBuilder stream = new StringBuilder();
		stream.append("<stream:stream");
		stream.append(" to=\"").append(getConfig().getHost()).append("\"");
		stream.append(" xmlns=\"jabber:client\"");
		stream.append(" xmlns:stream=\"http://etherx.jabber.org/streams\"");
		stream.append(" version=\"1.0\">");
		packetSender.sendRaw(stream.toString(), true);
	}

	protected void startReading()
	{
		packetSender.flush();
	}

	void onAuthenticationStarted(String streamId)
	{
		// Only the first call takes effect, so onConnectionOpened and the listeners run once per
		// connection.
		if (connected) return;

		//notify the others

		connected = true;
		this.streamId = streamId;
		// The subclass hook runs before the static listeners are told.
		onConnectionOpened();

		for (SessionListener listener : (Set<SessionListener>) (Set) connectionListeners)
		{
			listener.onSession(this);
		}
	}

	public boolean isTlsActive()
	{
		return secure;
	}

	public SaslAuthenticator getPacketCollector()
	{
		return sasl;
	}

	protected OutgoingPacket getConfig()
	{
		return config;
	}

	void negotiateTls(boolean advertised)
		throws RegistrationException, IOException
	{
		// Advertised with security disabled throws. Not advertised with security disabled returns.
		// Any other mode sends starttls whether or not it was advertised.
		if (advertised && config.getSecurityMode() == OutgoingPacket.SecurityMode.DISABLED)
		{
			throw new RegistrationException("TLS required by server but not allowed by connection configuration");
		}
		if (config.getSecurityMode() == OutgoingPacket
			.SecurityMode.DISABLED)
		{
			//we have configured to use no security
			return;
		}
		packetSender.sendRaw("<starttls xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>", true);
	}

	void startTls() throws Exception
	{
		//upgrade the socket, then restart the stream
		((ISessionSecure) session).startHandshake();
		// Set only after the handshake returns; if the handshake throws, isTlsActive stays false.
		secure = true;
		sendStreamHeader();

	}

	void setFeatures(Collection<String> features)
	{
		this.features = features;
	}


	private boolean hasFeature(String feature)
	{
		return features != null && features.contains(feature);
	}


	public boolean isCompressed()
	{
		return compressed;
	}

	/**
	 * Waits for up to five packet timeouts for startCompressed or notifyWaiters. The result is
	 * false if the wait ends first, if notifyWaiters is called, or if the thread is interrupted;
	 * the interrupt is only logged.
	 */
	private boolean negotiateCompression() {
		// Compression must be negotiated before authentication
		if (loggedIn) {
			throw new IllegalStateException("Compression should be negotiated before authentication.");
		}
		try {
			// Check if Compression dependence was not included
			Class.forName("com.zalrelix.eim.util.jzlib.ZOutputStream");
		}
		catch (ClassNotFoundException e) {
			LOG.traceErrError(LogModule.XMPP_CONN, e);
			throw new IllegalStateException("Cannot use compression. Add com.zalrelix.eim.service.xmpp.lib.extentions.jar to the classpath");
		}

		// The name must match an entry in the list given to setFeatures exactly.
		if (hasFeature("zlib")) {
			requestCompression();
			// wait until startCompressed or notifyWaiters is called
			synchronized (this) {
				try {
					wait(PacketTimeout.getTimeout() * 5);
				} catch (InterruptedException e) {
					LOG.traceWarnError(LogModule.XMPP_CONN, e);
				}
			}
			return compressed;
		}
		return false;
	}

	private void requestCompression() {
		try {

			// The request goes out as two raw fragments; only the last one passes true.
			packetSender.sendRaw("<compress xmlns='http://jabber.org/protocol/compress'>", false);
			packetSender.sendRaw("<method>zlib</method></compress>", true);
		} catch (IOException e) {
			LOG.traceErrError(LogModule.XMPP_CONN, e);
			handleError(e);
		}
	}

	void startCompressed() throws IOException {
		// Written before the notify, so the thread waiting in negotiateCompression reads true when
		// it reacquires the monitor.
		compressed = true;

		sendStreamHeader();
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * Wakes negotiateCompression without setting compressed, so that call returns false.
	 */
	void notifyWaiters() {
		synchronized (this) {
			this.notify();
		}
	}


	/**
	 *
	 * Initiates networking, connects to the remote host and opens the stream
	 * @throws EIMExceptionNet
	 */
	public void connect() throws EIMExceptionNet
	{
		if (debugConnEnabled)
		{
			LOG.traceInfo(LogModule.XMPP_CONN, "Creating session to " + config.getConnection());
		}
		// The handler must exist before the session, because the decoder pushes packets into it.
		packetHandler = new PacketHandler(this);
		session = FactorySession.create(new PacketDecoder(packetHandler), this, config.getConnection());
		try
		{

			session.connect();
			connectTime = System.currentTimeMillis();
			//create the tools to send
			packetSender = new PacketSender(session, config.getTimeoutMs());
			if (LOG.canLogInfo(LogModule.XMPP_CONN))
			{
				if (debugConnEnabled && (config.getConnection() instanceof IPropertiesConnectionSecure))
				{
					LOG.traceInfo(LogModule.XMPP_CONN, "Connected secure using following properties" +
							" Security mode=" + config.getSecurityMode().getLabel() + " ssl=" + config.isSsl() + " secure protocol="
							+ ((IPropertiesConnectionSecure) config.getConnection()).getSLLContext().getProtocol());
				}
				else if (debugConnEnabled)
				{
					LOG.traceInfo(LogModule.XMPP_CONN, "Connected not secure using folwing properties" +
							" Security mode=" + config.getSecurityMode() + " ssl=" + config.isSsl());
				}
			}

		}
		catch (UnknownHostException e) {
			String message = "UnknownHost to " + config.getConnection();
			throw new EIMExceptionNet(message, e);
		}
		catch (IOException e) {
			String message = "Connection  failed" + config.getConnection();
			throw new EIMExceptionNet(message, e);
		}

		//whatever we are using SSL or not, send the stream
		try
		{
			// In SSL mode the handshake runs before the first stream header; the other modes
			// upgrade later through negotiateTls and startTls.
			if (config.getSecurityMode() == OutgoingPacket.SecurityMode.SSL) {
				((ISessionSecure) session).startHandshake();
			}
			sendStreamHeader();
		}
		catch (IOException e) {
			// An error here is recorded and an unavailable presence is attempted; connect itself
			// returns normally.
			handleError(e);
		}

	}

	/**
	 * Once true, the flag stays true until disconnect resets it.
	 */
	private void setSecureFlag(boolean flag)
	{
		//operator semantic: once true, flag remains true
		if (!secureFlag) secureFlag = flag;
	}


	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	public String getUsername() {
		return userName;
	}

	public boolean isTimedOut(long timeout)
	{
		// True while fewer than timeout ms have passed since connect, e.g. 2000 ms elapsed with a
		// timeout of 5000 gives true.
		return System.currentTimeMillis() - connectTime < timeout;
	}

	public void onUserAuthenticated(String jid, String username, String password, String resource, boolean usingSasl)
	{
		if (debugConnEnabled)
		{
			LOG.traceInfo(LogModule.XMPP_CONN, "userAuthenticated");
		}
		if (jid != null)
		{
			// With a JID, the user name becomes the full JID and the host is replaced by the JID's
			// host, which changes later stream headers and getServerName.
			this.userJid = jid;
			this.userName = jid;
			config.setHost(FormUtils.getHostFromJid(jid));

		}
		else
		{
			// No JID given: build it from the username, the host and the resource

			this.userJid = username + "@" + this.config.getHost();

			if (resource != null)
			{
				this.userJid += "/" + resource;
			}
			this.userName = this.userJid;
		}

		if (config.isRetrying())
		{
			//send the compresion request to the server
			negotiateCompression();
		}

		// Set only after the compression step, because negotiateCompression throws once loggedIn
		// is true.
		loggedIn = true;
		loggingIn = false;

		if (config.isCompressed() && connectionListener != null)
		{
			connectionListener.onBound(userJid);
		}

		onConnected();
	}
	protected abstract void onConnectionOpened();
	public abstract void onConnected();
	public abstract void onClosed();


	//decoder pushed packet to this IHandlerPacket
	@Override
	public void receivePacket(ISessionSimple session, IPacketIn packet) throws Exception
	{
		if (debugPacketEnabled)
		{
			// The cast expects every packet to come from PacketDecoder.
			PacketDecoder.ParsedPacket packetTmp = (PacketDecoder.ParsedPacket) packet;
			LOG.traceInfo(LogModule.XMPP_CONN, " Receive packet " + packetTmp);
		}
	}

	@Override
	public void createSession(ISessionSimple session) throws Exception
	{
		if (debugConnEnabled)
		{
			LOG.traceInfo(LogModule.XMPP_CONN, "createSession: " + session.toString());
		}
	}

	@Override
	public void openSession(ISessionSimple session) throws Exception
	{
		if (debugConnEnabled)
		{
			LOG.traceInfo(LogModule.XMPP_CONN, "openSession: " + session.toString());
		}
	}

	@Override
	public void closeSession(ISessionSimple session) throws Exception
	{
		if (debugConnEnabled)
		{
			LOG.traceInfo(LogModule.XMPP_CONN, "closeSession: " + session.toString());
		}

		// A close with no recorded error records a generic IOException and sends no presence; an
		// earlier error is kept. Clearing running then stops any later login.
		if (getException() == null)
		{
			handleException(new IOException("The connection was closed"), false);
		}
		this.running = false;
		onClosed();
	}

	@Override
	public void caughtException(ISessionSimple session, Throwable throwable)
		throws Exception
	{
		handleError(throwable);
	}

	public boolean isOpen()
	{
		return connectionException == null;
	}

	/**
	 * Records the exception (the first one is kept), reports it to the packet handler and
	 * optionally sends an unavailable presence.
	 */
	void handleException(Throwable throwable, boolean sendPresenceErrorMessage)
	{
		// Only the first exception is kept, and isOpen is false from then on.
		if (connectionException == null)
		{
			connectionException = throwable;
		}
		else
		{
			LOG.traceWarn(LogModule.XMPP_CONN, "trying to override existing exception while service are closing new=" + throwable);
		}
		if (packetHandler != null)
		{
			// Throwables that are not Exceptions are wrapped before being reported.
			Exception exception = (throwable instanceof Exception ? (Exception) throwable
				: new Exception(throwable));
			packetHandler.reportException(exception);
		}
		if (sendPresenceErrorMessage)
		{
			sendUnavailablePresence();
		}
	}

	public void handleError(Throwable throwable)
	{
		handleException(throwable, true);
	}
	public Throwable getException()
	{
		return connectionException;
	}
	public abstract boolean isAuthenticationEnabled();

	void handleSaslFailure(String error)  {
		if (error != null) {
			// Unlike handleException, this replaces any exception that was already recorded.
			connectionException = new AccountException("SASL authentication failed: " + error);
		}
		else {
			connectionException = new AccountException("SASL authentication failed");
		}
		loggingIn = false;
		sasl.onFailure(error);
		sendUnavailablePresence();
	}
}
