/*
 * Drives one MySpace login over a MySpaceSession transport and turns server packets into listener
 * events. connect opens the transport. Each incoming ServerResponse goes through handlePacket to
 * the handler registered for its command name, while outgoing client Actions go through receive to
 * the EventTranslator. bm packets that arrive before initialize are queued and replayed once the
 * contact list snapshot has gone to the listener. Disconnects and errors update state,
 * disconnectReason and lastIOException, which handleDisconnect reports in a single
 * ConnectionStateEvent.
 */
package com.zalrelix.eim.service.handler;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.event.AdminMessageEvent;
import com.zalrelix.eim.model.event.BaseEvent;
import com.zalrelix.eim.model.event.ConnectionStateEvent;
import com.zalrelix.eim.model.event.ListMessage;
import com.zalrelix.eim.model.event.UserAddMessage;
import com.zalrelix.eim.service.protocol.MySpacePacket;
import com.zalrelix.eim.service.protocol.PacketFactory;
import com.zalrelix.eim.service.protocol.ServerResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MySpace user session.
 */
final class MySpaceUserSession {

	/** Log Debug switch */
	static final boolean DEBUG = MySpaceSession.logEnabled;

	/**
	 * Only STATE_DISCONNECTED and STATE_LOGGING_OUT change behaviour, in handleDisconnect; the
	 * other values just record progress for the debug log.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_LOGIN = 1;
	private static final int STATE_DISCONNECTED = 2;
	private static final int STATE_CONNECTING = 3;
	private static final int STATE_LOGGING_OUT = 4;

	private final MySpacePropertyKeys properties;
	private final ServiceCallback listener;
	private final ContactRepository model;
	private IEIMPropertiesIdent identification = null;
	private MySpaceSession transport = null;

	private EventTranslator packetHandler;
	private PictureManager pictureManager;

	/**
	 * Filled once in the constructor and keyed by ServerResponse command name; a name with no
	 * entry is logged and dropped.
	 */
	private final Map<String, PacketHandler> handlers = new HashMap<String, PacketHandler>();
	private final PacketFactory packetBuilder;
	private boolean initialized = false;
	/**
	 * Holds bm packets received before initialize, in arrival order, guarded by its own monitor.
	 */
	private final List<ServerResponse> pendingPackets = new LinkedList<ServerResponse>();
	/**
	 * Keyed by an int stamp the caller supplies; disconnect clears it.
	 */
	private final Map<Integer, UserAddMessage> pendingRequests = new HashMap<Integer, UserAddMessage>();

	/**
	 * Volatile, so a write is visible across threads without locking.
	 */
	private volatile int state = STATE_IDLE;

	private String userName;
	private String authToken;
	private int seePrivacy = 0;
	private int contactPrivacy = 0;

	/**
	 * Starts at 1, is reset to 1 by connect, set to 0 by logout and set to 3 by an IOException,
	 * and is carried in the disconnect event.
	 */
	private int disconnectReason = 1;
	private IOException lastIOException = null;

	MySpaceUserSession(final MySpacePropertyKeys _props, final ServiceCallback _listener,
			final ContactRepository _db) {
		properties = _props;
		listener = _listener;
		model = _db;
		packetBuilder = new PacketFactory(_props);
		pictureManager = new PictureManager(this);
		// packetBuilder is assigned first because the EventTranslator is handed it here.
		packetHandler = new EventTranslator(this, this.packetBuilder);
		registerHandlers();
	}
	
	private void registerHandlers() {
		((Map) handlers).put("lc", new LoginChallengeHandler(this));
		((Map) handlers).put("ka", new PacketHandler(this) {

			// Starting at 0 makes the first keep-alive always send a profile request.
			private long lastKeepAlive = 0L;

			@Override
			void handle(final ServerResponse packet) 
					throws MySpaceProtocolException {
				final long defTimeout = MySpaceUserSession.this.properties.parseInt(MySpacePropertyKeys.MAIL_CHECK_INTERVAL_MIN_KEY) * 1000;
				final long currentTimeMillis = System.currentTimeMillis();
				// With the default interval of 60, defTimeout is 60000 ms. A keep-alive 30 s after
				// the last request sends nothing, while one 61 s after it sends a new profile
				// request.
				if (currentTimeMillis - lastKeepAlive > defTimeout) {
					lastKeepAlive = currentTimeMillis;
					final MySpacePacket p = MySpaceUserSession.this.packetBuilder
							.requestProfile();
					MySpaceUserSession.this.sendPacket(p);
				}
			}
		});
		
		((Map) handlers).put("persistr", new ContactListHandler(this));
		((Map) handlers).put("bm", new BuddyMessageHandler(this));
		
		((Map) handlers).put("error", new AckHandler(this));
		
	}
	
	public int getSeePrivacy() {
		return seePrivacy;
	}

	public int getContactPrivacy() {
		return contactPrivacy;
	}
	
	/**
	 * Each value must be 0 or 1, otherwise IllegalArgumentException is thrown before anything
	 * changes. The fields are set first because sendContactLists reads them. Only with _force are
	 * the lists and the privacy packet sent, with whoCanSeeMe passed as a boolean.
	 */
	public void setPrivacy(int _whoCanSeeMe, int _whoCanContactMe, boolean _force) throws MySpaceProtocolException {
		if (_whoCanContactMe != 0 && _whoCanContactMe != 1) {
			throw new IllegalArgumentException("whoCanContactMe");
		}
		if (_whoCanSeeMe != 0 && _whoCanSeeMe != 1) {
			throw new IllegalArgumentException("whoCanSeeMe");
		}
		contactPrivacy = _whoCanContactMe;
		seePrivacy = _whoCanSeeMe;
		if (_force) {
			sendContactLists();
			final MySpacePacket p = packetBuilder.setPrivacy(_whoCanContactMe, _whoCanSeeMe == 1);
			sendPacket(p);
		}
	}
	
	public ContactRepository getModel() {
		return model;
	}
	
	public PictureManager getPictureManager() {
		return pictureManager;
	}
	
	/**
	 * A second request with the same stamp replaces the first.
	 */
	public void putPendingRequest(final int _ts, final UserAddMessage _msg) {
		synchronized (pendingRequests) {
			((Map) pendingRequests).put(_ts, _msg);
		}
	}
	
	public UserAddMessage removePendingRequest(final int _ts) {
		synchronized (pendingRequests) {
			return pendingRequests.remove(_ts);
		}
	}

	/**
	 * Resetting disconnectReason and lastIOException keeps a failure from an earlier connection
	 * out of the next disconnect event.
	 */
	public void connect(final IPropertiesConnection props, final IEIMPropertiesIdent _identification) 
			throws EIMExceptionNet {
		if (null == _identification) {
			throw new NullPointerException("Identification");
		}
		this.identification = _identification; 
		state = STATE_CONNECTING;
		disconnectReason = 1;
		lastIOException = null;
		// The transport gets the write timeout, read as a long from TIMEOUT_WRITE_KEY, and this
		// session for its callbacks.
		transport = new MySpaceSession(props, 
				properties.parseLong(MySpacePropertyKeys.TIMEOUT_WRITE_KEY), this);
		transport.connect();
	}

	public void logout() {
		if (DEBUG) {
			log(EIMLogger.LogModule.MS, "-> Logouting .... Current State=" + state);
		}
		// Set before sending, so handleDisconnect reports the disconnect this causes with reason
		// 0.
		state = STATE_LOGGING_OUT;
		disconnectReason = 0;
		if (isConnected()) {
			try {
				final MySpacePacket p = packetBuilder.logoutPacket();
				transport.send(p);
			} catch (final IOException e) {
				// A failed logout send is only logged; the transport is still closed.
				logError(EIMLogger.LogModule.MS, e);
			}
			disconnect();
		}
		if (DEBUG) {
			log(EIMLogger.LogModule.MS, "<- Logout");
		}
	}

	/**
	 * After closing the transport, clears both pending queues and stops the picture pool; logout
	 * calls this only while connected.
	 */
	private void disconnect() {
		if (DEBUG) {
			log(EIMLogger.LogModule.MS, "-> Disconnecting ... ");
		}
		if (isConnected()) {
			transport.disconnect();
		}
		synchronized (pendingPackets) {
			pendingPackets.clear();
		}
		synchronized (pendingRequests) {
			pendingRequests.clear();
		}
		pictureManager.shutdown();
		if (DEBUG) {
			log(EIMLogger.LogModule.MS, "<- Disconnected");
		}
	}

	final boolean isConnected() {
		return (null != transport) && transport.isConnected();
	}

	public IEIMPropertiesIdent getIdentification() {
		return identification;
	}

	public MySpacePropertyKeys getProperties() {
		return properties;
	}

	public String getUserName() {
		return userName;
	}

	public void send(final BaseEvent _evt) {
		listener.notifyListeners(_evt);
	}

	public PacketFactory getPacketBuilder() {
		return packetBuilder;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void handlePacket(final ServerResponse packet) 
			throws MySpaceProtocolException, MySpaceException {
		final String commandName = packet.getCommandName();

		// While not connected, every packet is dropped except error, which still reaches its
		// handler.
		if (isConnected() || "error".equals(commandName)) {
			// A bm packet is queued for later only while the session is not initialized.
			if ("bm".equals(commandName) && queuePacket(packet)) {
				return;
			}

			final PacketHandler handler = handlers.get(commandName);
			if (null != handler) {
				handler.handle(packet);
			} else {
				EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.MS, "Unsupported packet type: " + commandName);
			}
		}
	}
	
	private boolean queuePacket(final ServerResponse packet) {
		synchronized (pendingPackets) {
			// The check and the add happen under the same lock that initialize holds while it
			// replays the queue.
			if (!initialized) {
				((List) pendingPackets).add(packet);
				return true;
			}
		}
		return false;
	}

	/**
	 * The session id goes to packetBuilder before the info, status and block list requests are
	 * built.
	 */
	public void login(final int session, final String name, final String password) 
			throws MySpaceProtocolException {
		state = STATE_LOGIN;
		packetBuilder.setSession(session);
		userName = name;
		authToken = password;
		final ConnectionStateEvent evt = new ConnectionStateEvent(1, 100);
		listener.notifyListeners(evt);
		MySpacePacket p = packetBuilder.requestInfo();
		sendPacket(p);
		p = packetBuilder.statusPacket(1);
		sendPacket(p);
		p = packetBuilder.requestBlockList();
		sendPacket(p);
	}

	public void initialize(final AddressBookModel _snapshot) throws MySpaceProtocolException,
			MySpaceException {
		// A repeat call only warns and then runs again.
		if (initialized) {
			EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.MS, "Trying to initialize an already initialized list!");
		}

		// Set before the replay, so each replayed bm passes through handlePacket instead of being
		// queued again.
		initialized = true;

		// The listener gets the snapshot before any queued packet is replayed.
		listener.notifyListeners(new ListMessage(1, _snapshot));

		synchronized (pendingPackets) {
			while (!pendingPackets.isEmpty()) {
				handlePacket((ServerResponse) ((List) pendingPackets).remove(0));
			}
		}

		sendContactLists();

		final MySpacePacket p = packetBuilder.requestProfile();
		sendPacket(p);
	}

	public void sendContactLists() throws MySpaceProtocolException {
		List<String> contacts = null;
		
		// Main group names are sent only when either privacy value is 1; otherwise contacts stays
		// null. For example, see 1 and contact 0 sends the main list, while both at 0 sends none.
		if (contactPrivacy == 1 || seePrivacy == 1) {
			final Set<UidUser> unames = model.getContactsOfGroup(ContactListType.MAIN_TYPE);
			contacts = new ArrayList<String>(unames.size());	
			for (final UidUser uid : unames) {
				contacts.add(uid.getName());
			}
		}
		// The deny list is always sent, and is empty if the deny group has no members.
		final Set<UidUser> unames = model.getContactsOfGroup(ContactListType.DENY_TYPE);
		final List<String> deny = new ArrayList<String>(unames.size());	
		for (final UidUser uid : unames) {
			deny.add(uid.getName());
		}
		final MySpacePacket p = packetBuilder.privacyListPacket(seePrivacy, 
				contactPrivacy, true, true, contacts, deny);
		sendPacket(p);
	}

	public void handleDisconnect() {
		if (DEBUG) {
			log(EIMLogger.LogModule.MS, "Handle Disconnect on state: " + state  + ", reason: " + disconnectReason);
		}
		// Runs once per disconnect, and later calls do nothing until connect changes state. A
		// logout in progress forces reason 0 even if an IOException had set 3.
		if (state != STATE_DISCONNECTED) {
			if (state == STATE_LOGGING_OUT) {
				disconnectReason = 0;
			}
			state = STATE_DISCONNECTED;
			// Clearing initialized makes bm packets queue again after the next login, and dropping
			// transport makes isConnected false.
			initialized = false;
			transport = null;
			
			final ConnectionStateEvent evt = new ConnectionStateEvent(2, 
					disconnectReason, lastIOException);
			listener.notifyListeners(evt);
		}
	}

	public void handleError(final Throwable _e) {
		// An IOException is only recorded, with reason 3, for the event that handleDisconnect
		// later sends. Protocol errors become an admin message, and any other throwable is just
		// logged.
		if (_e instanceof IOException) {
			lastIOException = (IOException) _e;
			disconnectReason = 3;
		} else if (_e instanceof MySpaceProtocolException || _e instanceof MySpaceException) {
			final AdminMessageEvent evt = new AdminMessageEvent(
					98, 
					IMessage.Reason.PROTOCOL_INVALID_SYNTAX, 
					"MySpace protocol error: " + _e.getMessage());
			listener.notifyListeners(evt);
		} else {
			EIMLogger.getInstance().traceErrError(EIMLogger.LogModule.MS, _e);
		}
	}

	public void setDisconnectReason(final int _reason) {
		disconnectReason = _reason;
	}

	/**
	 * An IOException is rethrown as MySpaceProtocolException naming the packet.
	 */
	void sendPacket(final MySpacePacket packet) 
			throws MySpaceProtocolException {
		try {
			transport.send(packet);
		} catch (final IOException e) {
			throw new MySpaceProtocolException("Unable to send packet: " + packet, e);
		}
	}
	
	private void log(final EIMLogger.LogModule _module, final String _s) {
		if (DEBUG) {
			EIMLogger.getInstance().traceInfo(_module, _s);
		}
	}

	private void logError(final EIMLogger.LogModule _module, final Throwable _e) {
		EIMLogger.getInstance().traceErrError(_module, _e);
	}

	@Override
	public String toString() {
		return "MySpace Session " + DbgEx.toString(this);
	}

	/**
	 * MySpaceProtocolException surfaces as EIMExceptionNet, while MySpaceException is only passed to
	 * handleError.
	 */
	public void receive(Action action) throws EIMExceptionNet {
		try {	
			packetHandler.dispatchEvent(action);
		} catch (final MySpaceProtocolException e) {
			throw new EIMExceptionNet(e);
		} catch (final MySpaceException e) {
			handleError(e);
		}	
	}

}
