/*
 * Runs one XMPP account session: it opens the connection, logs in, loads the roster and then
 * reports contacts, privacy mode, presence, vCard details and pictures to listeners through
 * notifyListeners. Outgoing Action events enter through onEvent, which sends conference requests
 * to ConferenceEventHandler and all other events to a lazily created XmppRosterHandler. The
 * connection field and the flags connecting, disconnecting and contactListReceived are shared by
 * every step, and resetConnection clears them together. connect must run before initSession, login
 * and the other methods that use the connection, because they dereference it directly. When the
 * roster task completes it publishes the contact list and active privacy mode, starts the session
 * and only then creates the privacy manager.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.filter.codec.DecoderProtocolException;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.lang.date.DateFormatUtil;
import com.zalrelix.eim.AbstractConnectionFactory;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMClientBase;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMSession;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.PermitMode;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.conference.ConferenceConnectRequest;
import com.zalrelix.eim.model.conference.ConferenceCreateRequest;
import com.zalrelix.eim.model.conference.ConferenceInviteRequest;
import com.zalrelix.eim.model.conference.ConferenceInviteResponseRequest;
import com.zalrelix.eim.model.conference.ConferenceLeaveRequest;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.conference.ConferenceSendRequest;
import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.event.AuthMessage;
import com.zalrelix.eim.model.event.AvatarEvent;
import com.zalrelix.eim.model.event.ContactInviteEvent;
import com.zalrelix.eim.model.event.ContactRemoveEvent;
import com.zalrelix.eim.model.event.DetailsEvent;
import com.zalrelix.eim.model.event.DetailsMessage;
import com.zalrelix.eim.model.event.GetDetailsMessage;
import com.zalrelix.eim.model.event.GroupMembershipRequest;
import com.zalrelix.eim.model.event.GroupRemoveBatchCommand;
import com.zalrelix.eim.model.event.GroupRemoveCommand;
import com.zalrelix.eim.model.event.GroupRenameCommand;
import com.zalrelix.eim.model.event.ListMessage;
import com.zalrelix.eim.model.event.NotifyOutgoing;
import com.zalrelix.eim.model.event.Operation;
import com.zalrelix.eim.model.event.PermissionChangeEvent;
import com.zalrelix.eim.model.event.PermitModeMessage;
import com.zalrelix.eim.model.event.PictureChecksumMessage;
import com.zalrelix.eim.model.event.PictureMessage;
import com.zalrelix.eim.model.event.PictureSetMessage;
import com.zalrelix.eim.model.event.SetOwnerDetailsMessage;
import com.zalrelix.eim.model.event.StatusChangeEvent;
import com.zalrelix.eim.model.event.UserAddMessage;
import com.zalrelix.eim.model.event.UserDetailsMessage;
import com.zalrelix.eim.model.event.UserMoveMessage;
import com.zalrelix.eim.model.event.UserUpdateComplex;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.model.session.EIMClientSession;
import com.zalrelix.eim.picture.EIMPictureData;
import com.zalrelix.eim.service.xmpp.chat.AccountException;
import com.zalrelix.eim.service.xmpp.chat.PrivacyManager;
import com.zalrelix.eim.service.xmpp.request.PrivacyRequest;
import com.zalrelix.eim.service.xmpp.chat.RegistrationException;
import com.zalrelix.eim.service.xmpp.chat.RosterLogin;
import com.zalrelix.eim.service.xmpp.chat.OutgoingPacket;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.TransferFactory;
import com.zalrelix.eim.service.xmpp.chat.extension.vcard.VCardPacket;
import com.zalrelix.eim.service.xmpp.chat.filter.NotFilter;
import com.zalrelix.eim.service.xmpp.chat.filter.OrFilter;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketExtensionFilter;
import com.zalrelix.eim.service.xmpp.chat.filter.QueryParams;
import com.zalrelix.eim.service.xmpp.error.Message;
import com.zalrelix.eim.service.xmpp.error.PresencePacket;
import com.zalrelix.eim.service.xmpp.lib.packet.PrivacyItem;
import com.zalrelix.eim.service.xmpp.chat.error.PrivacyIQ;
import com.zalrelix.eim.service.xmpp.filetransfer.FileTransferManager;
import com.zalrelix.eim.service.xmpp.filetransfer.IncomingFileListener;
import com.zalrelix.eim.service.xmpp.handler.GroupMessageHandler;
import com.zalrelix.eim.service.xmpp.handler.MucPresenceHandler;
import com.zalrelix.eim.service.xmpp.handler.RosterPacketHandler;
import com.zalrelix.eim.service.xmpp.task.TaskListener;
import com.zalrelix.eim.service.xmpp.task.TaskResult;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.EIMManagerDate;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

/**
 * The identAuth, props, db, getFactory, notifyListeners, fireException and fireStatusOk members
 * used below come from EIMClientBase.
 */
public class XmppClient extends EIMClientBase {

	private static final EIMLogger logger = EIMLogger.getInstance();
	
	/**
	 * These flags are read once when the class loads, so a logging level changed later does not
	 * switch these debug messages on or off.
	 */
	private static final boolean connDebugEnabled = logger.canLogInfo(LogModule.XMPP_CONN);
	private static final boolean clientDebugEnabled = logger.canLogInfo(LogModule.XMPP_CL);	
	private static final boolean ntfDebugEnabled = logger.canLogInfo(LogModule.XMPP_NTF);
	
	/**
	 * Resource should appear in details 
	 */
	public static final String INTER_RESOURCE_KEY = "StrInter1";
	
	/**
	 * Key under which onResourceChanged stores its boolean flag, next to the resource stored under
	 * INTER_RESOURCE_KEY.
	 */
	public static final String INTER_FLAG_KEY = "IsInter6";

	/**
	 * Contact list frame received from server.
	 */ 
	private boolean contactListReceived = false;
	
	/**
	 * Set to {@code true} if client is in disconnecting mode.
	 */
	private boolean disconnecting = false;

	/**
	 * Set to {@code true} if client is in connecting mode.
	 */
	private boolean connecting = false;
	
	/**
	 * Property used during UserId parse. 
	 * Set it to true if user name was created with @ (domain/network name)
	 */
	private boolean loginWithDomain = false;
	
	/**
	 * Created anew by each initSession and registered for every packet that is neither a MUC
	 * extension packet nor a groupchat message.
	 */
	private RosterPacketHandler rosterHandler;
	private ComposingNotifier groupHandler;
	private FileTransferManager fileTransferManager;
	private PrivacyManager privacyListManager;
	private XmppRosterHandler eventHandler;
	private PresencePacket presence;
	private ConferenceEventHandler conferenceHandler;
	/**
	 * Matches packets carrying either MUC "x" extension; built in initSession and reused by
	 * onSessionStarted for the MUC presence listener.
	 */
	OrFilter discoCaps;
	
	/**
	 * Matches groupchat messages; used to keep them away from the roster handler and to route them
	 * to GroupMessageHandler.
	 */
	QueryParams groupchatType;
	
	/**
	 * Server-side privacy list names; applyPrivacyMode maps exactly these four strings to
	 * PermitMode values, and the roster callback asks the server for each of them.
	 */
	public static final String PRIVACY_DENY_SOME = "Qnext Deny Some";
	public static final String PRIVACY_DENY_ALL = "Qnext Deny All";
	public static final String PRIVACY_PERMIT_SOME = "Qnext Permit Some";
	public static final String PRIVACY_PERMIT_ALL = "Qnext Permit All";
	
	/**
	 * Shared by every client in the process; buildCapabilities fills it on first use and returns
	 * the same instance afterwards.
	 */
	private static ClientCaps capabilities;
	
	/**
	 * Filled by the service discovery of the server.
	 */
	private final StatusMessage statusMessage = new StatusMessage();
	
	/**
	 * Non-null from the start of connect until resetConnection; isConnected tests only this field.
	 */
	protected XmppSessionAdapter connection = null;
	
	public IEIMPropertiesIdent getPropertiesIdent() {		
		return identAuth;
	}	
	
	// -------------------------------------------------------------------------
	// Constructor
	//
	
	/**
	 * Create instance of client model
	 * @param identAuth User identifications properties
     * @param caps Preset client capabilities  
     * @param settings Client settings
	 */
	protected XmppClient(EIMClientIdentAuth identAuth, ClientCaps caps, XmppSettings settings){
		// The HTML writer is built from the same caps object that is passed on to the base class.
		super(identAuth, new XmppUidFactory(), new XmppHtmlWriter(caps), caps, settings);	
		// A login name such as "ann@host" sets this to true, and plain "ann" leaves it false;
		// onOwnerVCard uses it to decide how much of the sender address to keep.
		this.loginWithDomain = identAuth.getName().indexOf("@") != -1; 
	}
	
	/**
	 * Conference requests need conferenceHandler, which only initSession creates, so they must not
	 * arrive before it has run. An IllegalArgumentException from the roster handler is logged and
	 * swallowed, but the one thrown here for a connect request reaches the caller.
	 */
	public void onEvent(Action event) throws EIMExceptionNet {
		if (ntfDebugEnabled) {
			logDebug(LogModule.XMPP_NTF, " Send event " + event);
		}
		
		if (eventHandler == null) {
			eventHandler = createEventHandler();
		} 
		if (event instanceof ConferenceRequest) {
			
			if(event instanceof ConferenceInviteResponseRequest) {
				
				conferenceHandler.onInvitation(identAuth,(ConferenceInviteResponseRequest)event);
				
			} else if (event instanceof ConferenceLeaveRequest) {
				
				conferenceHandler.onParticipantLeft(identAuth, (ConferenceLeaveRequest) event);
			
			} else if(event instanceof ConferenceSendRequest) {
				
				conferenceHandler.onConferenceStart((ConferenceSendRequest)event);
				
			} else if(event instanceof ConferenceConnectRequest){
				
				throw new IllegalArgumentException("EventOutConferenceConnect is not supportd from common ");
				
			} else if(event instanceof ConferenceCreateRequest) {
				
				
				conferenceHandler.onParticipantJoin(identAuth, (ConferenceCreateRequest) event);
				
			} else if (event instanceof ConferenceInviteRequest) {
				
				conferenceHandler.onMembersChanged(identAuth,(ConferenceInviteRequest)event);
				
			} else logger.traceWarn(LogModule.XMPP,"Unhandled Conference event "
					+ event);
			
		} else {
		
			try {
			
				if (event instanceof ContactRemoveEvent) {
				
					eventHandler.sendChatMessage((ContactRemoveEvent) event);
				
				} else if (event instanceof SetOwnerDetailsMessage) {
					eventHandler.sendVCard((SetOwnerDetailsMessage) event);
				} else if (event instanceof StatusChangeEvent) {
					eventHandler.onPresenceUpdate((StatusChangeEvent) event);
				} else if (event instanceof NotifyOutgoing) {
					NotifyOutgoing notify = (NotifyOutgoing) event;
					eventHandler.sendTypingNotification(notify);	
				} else if (event instanceof AvatarEvent) {					
					eventHandler.sendFileRequest((AvatarEvent) event);
				} else if (event instanceof PictureSetMessage) {					
					eventHandler.sendPicture((PictureSetMessage) event);
				} else if (event instanceof AuthMessage) {
					eventHandler.sendSubscriptionStatus((AuthMessage) event);
				} else if (event instanceof GetDetailsMessage) {
					eventHandler.sendAvatar((GetDetailsMessage) event);
				} else if (event instanceof UserDetailsMessage) {
					eventHandler.sendContactSync((UserDetailsMessage) event) ;
				} else if (event instanceof Operation) { 
					// An update whose internal event is none of the three tested types is dropped
					// without a log entry.
					if (event instanceof UserUpdateComplex) { 
						UserUpdateComplex update = (UserUpdateComplex) event;
						if (update.getInternal() instanceof UserAddMessage ) {
							eventHandler.handleRosterRequest(update);
						} else if ( update.getInternal() instanceof ContactInviteEvent) {
							eventHandler.onContactUpdate(update);
						} else if ( update.getInternal() instanceof UserMoveMessage ) {
							eventHandler.addContactWithGroups(update);
						} 						
					} else if (event instanceof GroupRemoveBatchCommand) {
						// The membership inside the batch decides the action: a remove command
						// removes members, and a rename command updates them.
						GroupMembershipRequest membership = ((GroupRemoveBatchCommand) event).getMembership();
						if (membership instanceof GroupRemoveCommand) {							
							eventHandler.removeGroupMembers((GroupRemoveBatchCommand) event);
						} else if (membership instanceof GroupRenameCommand) {							
							eventHandler.updateGroupMembers((GroupRemoveBatchCommand) event);
						}
					} else if (event instanceof PermitModeMessage) {
						eventHandler.onPresenceEvent((PermitModeMessage) event);
					}
				} else {
					logger.traceWarn(LogModule.XMPP,"Unhandled EVENT " + event);
				}
			} catch (IllegalArgumentException ex) {
				logger.traceErrError(LogModule.XMPP, ex);
			}
		}
	}
	
	/**
	 * While a connection object exists, a call starts a disconnect of the current one and then
	 * throws, so the caller gets an error rather than a second connection.
	 */
	public void connect(AbstractConnectionFactory factory)
			throws NullPointerException, IllegalArgumentException,
			EIMExceptionNet {
		if (null != this.connection) {
			disconnect();
			throw new IllegalStateException("Already connected");
		}
		// props must be an XmppSettings, otherwise the cast throws ClassCastException before any
		// connection is made.
		final long timeout = ((XmppSettings) props).getWriteTimeout();
		final OutgoingPacket connConfig;
		// Every checked exception from building the packet channel, whether I/O, key store,
		// certificate or algorithm, is wrapped into EIMExceptionNet so callers handle one type.
		try {
			connConfig = new OutgoingPacket(factory, identAuth.getServer(), timeout);
		} catch (final IOException ex) {
			throw new EIMExceptionNet(ex);
		} catch (final NoSuchAlgorithmException ex) {
			throw new EIMExceptionNet(ex);
		} catch (final KeyManagementException ex) {
			throw new EIMExceptionNet(ex);
		} catch (final KeyStoreException ex) {
			throw new EIMExceptionNet(ex);
		} catch (final CertificateException ex) {
			throw new EIMExceptionNet(ex);
		}catch (final InvalidAlgorithmParameterException ex) {
			throw new EIMExceptionNet(ex);
		}
		
		// The field is set before connect() so that isConnected is true during the attempt and
		// resetConnection has an object to close if it fails.
		this.connection = new XmppSessionAdapter(connConfig, this);
		if (connDebugEnabled) {
			logDebug(LogModule.XMPP_CONN, "-> Connecting with " + connection.getHost());
		}
		try {		
			connection.connect();
		} catch (EIMExceptionNet ex) {
			// true forces the teardown even if a disconnect is in progress, so a failed attempt
			// always leaves the field null and the flags cleared.
			resetConnection(true);
			throw ex;
		}
		if (connDebugEnabled) {
			logDebug(LogModule.XMPP_CONN, "<- Connected with " + connection.getHost());
		}
		
	}
	
	public AbstractConnectionFactory createConnectionObject() {
		return new XmppConnectionProvider();
	}
	
	public PropertiesConnection getPropertiesConnection() {		
		// The three constructor flags are passed through unchanged; only the host name is taken
		// from the account's server.
		EIMXmppPropertiesConnection connection = new EIMXmppPropertiesConnection(true, true, true);
		connection.setHostName(identAuth.getServer());
		return connection;
	}
	
	/**
	 * Unlike the factory variant, a provider without a host name throws IllegalArgumentException
	 * before the connection field is touched, so the client state stays unchanged.
	 */
	public void connect(IPropertiesConnection connectionProvider)
			throws EIMExceptionNet {
		
		if (null != this.connection) {
			disconnect();
			throw new IllegalStateException("Already connected");
		}
		// A null host keeps the provider's own host, as createProtocolConnection documents.
		OutgoingPacket connConfig = createProtocolConnection(connectionProvider, null, ((XmppSettings) props).getWriteTimeout() );
		this.connection = new XmppSessionAdapter(connConfig, this);
		if (connDebugEnabled) {
			logDebug(LogModule.XMPP_CONN, "-> Connecting with " + connectionProvider);
		}
		try {		
			this.connection.connect();
		} catch (EIMExceptionNet ex) {
			resetConnection(true);
			throw ex;
		}
		if (connDebugEnabled) {
			logDebug(LogModule.XMPP_CONN, "<- Connected with " + connectionProvider);
		}
	}
	
	/**
	 * Create instance of client model
	 * @param clientIdents Identifications properties
	 * @param configDirPath Path for client configuration
	 */
	public static EIMSession createClient(EIMClientIdentAuth clientIdents, File configDirPath) {
		// The capabilities come from the first settings ever passed to buildCapabilities, so a
		// later client with another configDirPath gets the same caps.
		final XmppProperties settings = new XmppProperties(configDirPath);
        final ClientCaps caps = buildCapabilities(settings);
		return new XmppClient(clientIdents, caps, settings);
	}	
	
	/**
	 * Synchronized so two clients created at once build only one ClientCaps; once it exists the
	 * settings argument is ignored.
	 */
	protected static synchronized ClientCaps buildCapabilities(XmppSettings settings) {
		if (XmppClient.capabilities == null) {
			final Dimension maxPicSize = settings.parseDimension("EIMXmppCapsPictSizeMax");
			// The sizes array is ordered min, max, max, with the configured maximum used twice.
			final Dimension[] captureSizes = { 
				settings.parseDimension("EIMXmppCapsPictSizeMin"), 
				maxPicSize, 
				maxPicSize
			};	   
	        XmppClient.capabilities = new ClientCaps(
	        	settings.getOnlineStates(),	
	        	captureSizes,
	        	settings.getPictureTypes(),
	        	settings.parseInt("EIMXmppCapsPictSizeDataMax"),
	        	settings.parseInt("EIMXmppCapsTextLengthMax"),
	        	settings.parseInt("EIMXmppCapsTextStatusLengthMax"),
	        	settings.parseInt("EIMXmppCapsTextDetailLengthMax"),
	        	settings.parseInt("EIMXmppFileTransferMax"),
	        	settings.getIntList(),
	        	settings.getDefaultLimits(),
				IEIMCaps.Cap.UserComplexRemove,
				IEIMCaps.Cap.GroupEmpty,
				IEIMCaps.Cap.RemoveNonemptyGroup,
				IEIMCaps.Cap.UserAlwaysInGroup,
				IEIMCaps.Cap.SingleListManipulation,
				IEIMCaps.Cap.Nudge,
				IEIMCaps.Cap.EmailBox,
				IEIMCaps.Cap.EmailBoxNewNotify,
				IEIMCaps.Cap.ConferenceConnectDirect );		
			}
			return XmppClient.capabilities;
		}

	/**
	 * Requires a connection from connect. conferenceHandler survives from a previous session,
	 * while the roster handler and filters are replaced.
	 */
	public void initSession() {
		this.connecting = true;
		this.rosterHandler = new RosterPacketHandler(this);
		if (conferenceHandler == null) {
			conferenceHandler = new ConferenceEventHandler(this);
		}
		discoCaps = new OrFilter();
		groupchatType = new QueryParams(Message.MessageType.groupchat);
		presence = new PresencePacket(PresencePacket.PresenceType.available);
		
		PacketExtensionFilter mucUserFilter = new PacketExtensionFilter("x", "http://jabber.org/protocol/muc#user");
		PacketExtensionFilter mucFilter = new PacketExtensionFilter("x","http://jabber.org/protocol/muc");
		
		// muc filter
		discoCaps.addFilter(mucUserFilter);
		discoCaps.addFilter(mucFilter);
		// Despite its name this ORs the MUC extension filter with the groupchat type, so the
		// NotFilter below lets the roster handler see every other packet.
		OrFilter and2 = new OrFilter(discoCaps,groupchatType);
		this.groupHandler = new ComposingNotifier(this);
		
		NotFilter packetTypeFilter = new NotFilter(and2);
		connection.addPacketListener(rosterHandler, packetTypeFilter);
		
		// The roster task is started only after the roster listener is registered, so roster
		// packets are not lost.
		fetchRoster();
		// The active privacy list is asked for by the roster task and applied when it completes.
	}
	
	/**
	 * Runs once per connection from the roster callback; a second call throws from
	 * requestContactList, because contactListReceived stays true until resetConnection.
	 */
	protected final void onSessionStarted() {
		
		requestContactList();
		
		// A fresh available presence replaces the one built in initSession, so it carries no
		// earlier photo hash.
		presence = new PresencePacket(PresencePacket.PresenceType.available);		
		connection.addPacketListener(new MucPresenceHandler(this), discoCaps);
		connection.addPacketListener(new GroupMessageHandler(this), groupchatType);
		
		initialize();
	}
	
	/**
	 * Sends the initial presence, starts service discovery and registers the incoming file
	 * listener. It then stores an event handler if none exists, which the roster callback relies
	 * on right after.
	 */
	protected void initialize() {		
		connection.sendPacket(presence);
		
		new DiscoveryListener(this).sendDiscoveryRequest();		
		new TransferFactory(connection).addListener(new IncomingFileListener(this));
		if (eventHandler == null) {
			eventHandler = createEventHandler();
		} 
	}
	
	protected void fetchRoster() {
		
		// Runs when the roster fetch completes, and the order matters. The client is told it is
		// connected, then the contact list is published, then any active privacy list, then the
		// session is started. The privacy manager is created last, so the create*List methods
		// cannot be used before this point. An active list name that matches none of the four
		// constants is logged, and the steps after it still run.
		final TaskListener rosterDone = new TaskListener() {
			public void onResult(TaskResult result) {
				fireStatusOk();
				AddressBookModel addressBook = ((RosterLogin) result).getContactList();
				ListMessage update = new ListMessage(1, addressBook);
				notifyListeners(update);
				
				String actualPermitMode = ((RosterLogin) result).getActivePrivacyList();
				
				if(actualPermitMode != null) {
					try {
						applyPrivacyMode(actualPermitMode);
					} catch (IllegalArgumentException ex) {
						logger.traceWarnError(LogModule.XMPP, ex);
					}
				}
				
				onSessionStarted();				
				
				// initialize has just stored eventHandler, so getEventHandler returns that stored
				// handler rather than a throwaway one.
				getEventHandler().initialize();
				privacyListManager = new PrivacyManager(XmppClient.this);
				// the lists' contents (a list the server lacks is created)
				for (String list : new String[] {PRIVACY_DENY_ALL, PRIVACY_DENY_SOME, PRIVACY_PERMIT_ALL, PRIVACY_PERMIT_SOME})
					privacyListManager.getPrivacyListResponse(new PrivacyRequest(PrivacyRequest.LIST_BIT_14, list));
			};
		};
		RosterLogin task = new RosterLogin(rosterDone,getFactory(),connection);
		task.run();
	}

	/**
	 * Needs privacyListManager, which exists only after the roster callback has run; before that
	 * this throws NullPointerException.
	 */
	public void createPermitSomeList() {
		if (clientDebugEnabled) {
			logDebug(LogModule.XMPP_CL, " Creating list PERMIT SOME");			
		}
		// Each create*List method sends a one-item list under its own constant name; the item
		// arguments differ per list and are passed through unchanged.
		PrivacyItem privacy = new PrivacyItem(null, false, 5223);
		
		List<PrivacyItem> privacyList = new ArrayList<PrivacyItem>();
		privacyList.add(privacy);			
		privacyListManager.createPrivacyList(PRIVACY_PERMIT_SOME, privacyList);
	}
	
	public void createPermitAllList() {
		if (clientDebugEnabled) {
			logDebug(LogModule.XMPP_CL, " Creating list PERMIT ALL");			
		}
		PrivacyItem privacy = new PrivacyItem(null, true, 4222);
		
		List<PrivacyItem> privacyList = new ArrayList<PrivacyItem>();
		privacyList.add(privacy);
		privacyListManager.createPrivacyList(PRIVACY_PERMIT_ALL, privacyList);
	}
	
	public void createDenySomeList() {
		if (clientDebugEnabled) {
			logDebug(LogModule.XMPP_CL, " Creating list DENY SOME");			
		}
		PrivacyItem privacy = new PrivacyItem(null, true, 3222);
		
		List<PrivacyItem> privacyList = new ArrayList<PrivacyItem>();
		privacyList.add(privacy);
		privacyListManager.createPrivacyList(PRIVACY_DENY_SOME, privacyList);
	}
	
	public void createDenyAllList() {
		if (clientDebugEnabled) {
			logDebug(LogModule.XMPP_CL, " Creating list DENY ALL");			
		}
		PrivacyItem privacy = new PrivacyItem(null, false, 2222);
		
		List<PrivacyItem> privacyList = new ArrayList<PrivacyItem>();
		privacyList.add(privacy);
		privacyListManager.createPrivacyList(PRIVACY_DENY_ALL, privacyList);
	}
	
	// -------------------------------------------------------------------------
	// Lifecycle
	//
	
	/**
	 * Disconnect from server	
	 * @exception EIMExceptionNet Communication error
	 */
	public synchronized void disconnect() throws EIMExceptionNet {
		if (!disconnecting && isConnected()) {	
			if (connDebugEnabled) {
				logDebug(LogModule.XMPP_CONN, "-> Disconnecting ... ");
			}
			disconnecting = true;
			connection.sendUnavailablePresence();
			return;
		}
		logConnection("Client is disconnected or currently disconnecting. Won't execute disconnect()");
	}
	
	/**
	 * Maps the last connection error to a code and always reports it, then force-resets the
	 * connection. A SASL failure during login (bad name or password) takes priority. A
	 * disconnect the client asked for reports 0. Requires a non-null connection.
	 */
	public void handleConnectionError() {
		// Read before the checks, so the reported cause is the one the connection recorded,
		// whichever code is chosen.
		Throwable ex = connection.getException();
		int eimExceptionNetCode = 0;
		
		// A failed packet collector outside the connecting phase wins over every other check,
		// including a disconnect the client asked for.
		if (!connecting && connection.getPacketCollector().isFailed()) {
			
			eimExceptionNetCode = 103; 
		} else if (disconnecting) {
			
			// Disconnect was requested by the client
			eimExceptionNetCode = 0; 
		} else {
			Throwable nestedEx = null;
			
			// The cause is unwrapped one level, so a RegistrationException or AccountException
			// wrapped in a decoder error is still recognised.
			if (ex instanceof DecoderProtocolException) {
				nestedEx = ex.getCause();
			}
			// Registration failures and TLS handshake failures share code 110.
			if ((ex instanceof RegistrationException) || (nestedEx instanceof RegistrationException) || ( ex instanceof SSLHandshakeException ) ) {
				
				eimExceptionNetCode = 110; 
			} else {
				
				if (ex instanceof IOException) {				
					eimExceptionNetCode = 3;
				} else {
					
					// Trying to check if exception can give us some extra information			
					eimExceptionNetCode = 1; 
					if (ex instanceof AccountException && ((AccountException) ex).getError() != null) {
						eimExceptionNetCode = ((AccountException) ex).getError().getCode();
					} else if (nestedEx instanceof AccountException  && ((AccountException) nestedEx).getError() != null) {
						eimExceptionNetCode = ((AccountException) nestedEx).getError().getCode();
					}	
				}				
			}
		}
		// Listeners get the code before the teardown, and the forced reset clears state even while
		// disconnecting is set.
		fireException(eimExceptionNetCode, ex);			
		resetConnection(true);		
	}
	
	/** 
	 * Reset connection to initial state.
	 * It should be called when disconnect or exception appears
	 */
	private void resetConnection(boolean applyReconnect) {
		if (applyReconnect || !disconnecting && isConnected()) {
			connection.disconnect();
			connection = null;
			contactListReceived = false;
			connecting = false;
			eventHandler = null;
			if (null != fileTransferManager) {
				fileTransferManager.release();
			}
			// Cleared last, so the next connection starts outside disconnecting mode.
			disconnecting = false;
			if (connDebugEnabled) {
				logDebug(LogModule.XMPP_CONN, "<- Disconnected");
			}
		} else {
			logConnection("Client is disconnected or currently disconnecting. Won't execute disconnect()");
		}		
	}
	
	/**
	 * Create protocol connection object
	 * @param connectionProvider Provider of base connection
	 * @param host Modify host for destination. Can be {@code null}.
	 * @param writeTimeout Write timeout
	 * @exception IllegalArgumentException No host in connection address
	 */
	private static OutgoingPacket createProtocolConnection(IPropertiesConnection connectionProvider, String host, long writeTimeout)
			 {
		
		// Only the provider's host name is checked; the host argument may still be null.
		if (null == connectionProvider.getHostName()) {
			throw new IllegalArgumentException("No host in connection address ");
		}
		
		return new OutgoingPacket(connectionProvider, host, writeTimeout);
	}
	
	
	// -------------------------------------------------------------------------
	// Helpers
	//	
	
	
	protected void logDebug(LogModule module, String state) {
		// Each message is prefixed with DbgEx's string for this instance, so lines from several
		// clients can be told apart.
		logger.traceInfo(module, DbgEx.toString(this) + state);
	}	
	
	private void logConnection(String state) {
		if (connDebugEnabled) {
			// Logged at warning level, but only when connection debugging is enabled.
			logger.traceWarn(LogModule.XMPP_CONN, state);
		}
	}


	/**
	 * Throws when the presence of "@" differs from what is expected: "bob" with true gives "No
	 * domain in name bob", and "bob@x" with false gives "Extra domain in name bob@x". A null name
	 * throws NullPointerException.
	 */
	static void checkDomainInName(String name, boolean expectDomainInName) {
		final boolean atPresent = -1 != name.indexOf("@");
		if (expectDomainInName != atPresent) {
			final String message = expectDomainInName 
									? "No domain in name " + name
									: "Extra domain in name " + name;  
			throw new IllegalArgumentException(message);
		}
		
	}
	
	//--- Getters ----
	
	
	public XmppSessionAdapter getConnection() {
		return connection;
	}

	/**
	 * Still true while a requested disconnect is pending; use isDisconnected to treat that state
	 * as gone.
	 */
	public boolean isConnected() {
		return connection != null;
	}
	
	/**
	 * The flag is set before the flush, so a second call for the same connection throws instead of
	 * flushing again.
	 */
	public void requestContactList() {
		if (!contactListReceived) {
			contactListReceived = true;
			rosterHandler.flushPendingPackets();
		} else {
			throw new IllegalStateException("Contact list allready received");
		}
	}
	
	public boolean isContactListReceived() {
		return contactListReceived;
	} 	
	
	/**
	 * Process VCard result from server
	 * @param vCardPacket Result packet
	 * @param event Event that requested the vcard or null
	 */
	public void onVCardResult(final VCardPacket vCardPacket, Action event) {
		// A null event means the card was not requested by an action here, so pictures and details
		// are tagged with the sender's user id.
		if (event == null) {
			final UidUser userId = getFactory().createUidUser(vCardPacket.getFrom());
			final byte[] picData = vCardPacket.getAvatar(); 
			if (picData != null) {
				// An empty array is only logged and no picture event is sent, while a missing
				// avatar is reported as a cleared checksum; details are sent in both cases.
				if (picData.length > 0) {
					final EIMChecksum picChecksum = new EIMChecksum(vCardPacket.getAvatarHash());
					final EIMPictureData data = new EIMPictureData(parsePictureType(vCardPacket.getAvatarMimeType()), picData);
					notifyListeners(new PictureMessage(userId, data, picChecksum, null));
				} else {
					logger.traceWarn(LogModule.XMPP, "Received vcard has empty picture data:\n" + vCardPacket);
				}
			} else {
				notifyListeners(new PictureChecksumMessage(userId, null));
				if (clientDebugEnabled) {
					logDebug(LogModule.XMPP_CL, " Add picture to " + vCardPacket.getFrom());
				}
			}
			final Map map = vCardToMap(vCardPacket);
			final EIMDetailsUser details = new EIMDetailsUser(map);
			notifyListeners(new DetailsMessage(userId, details, 2, true));
			if (clientDebugEnabled) {
				logDebug(LogModule.XMPP_CL, " Change details for " + vCardPacket.getFrom() + " to " + details);
			}
		} else if (event instanceof SetOwnerDetailsMessage) {
			// With a new nickname the nickname key is removed first. The card from the server is
			// copied, any other new details are applied to it, and the nickname is set.
			SetOwnerDetailsMessage setDetail = (SetOwnerDetailsMessage) event;
			final VCardPacket newVCard = new VCardPacket();
			if (setDetail.getDetailsNew().getNameNick() != null) {
				Map props = new HashMap();
				props.putAll(setDetail.getDetailsNew().getListProp());
				String newNickName = setDetail.getDetailsNew().getNameNick();
				props.remove("StrNameNick"); 
				
				newVCard.copyFrom(vCardPacket);
				if (!props.isEmpty()) {
					fillVCardFromDetails(newVCard, setDetail);
				}				
				newVCard.setNickName(newNickName);
				newVCard.save(connection);				

			} else {
				// Without a new nickname the server's nickname and avatar are carried over first,
				// and the new details are applied on top.
				newVCard.setNickName(vCardPacket.getNickName());
				EIMTypePicture oldType = parsePictureType(vCardPacket.getAvatarMimeType());
				newVCard.setAvatar(vCardPacket.getAvatar(), oldType.getFormat());
				fillVCardFromDetails(newVCard, setDetail);
				newVCard.save(connection);
			}
		} else if (event instanceof PictureSetMessage) {
			final PictureSetMessage processEvent = (PictureSetMessage) event;
			final EIMPictureData data = processEvent.getPicture();
			final byte[] picData;
			final String pictFormat;
			// A cleared picture sets a null avatar and format on the received card, which is
			// changed in place and saved back.
			if (processEvent.isCleared()) {
				picData = null; 
				pictFormat = null;
			} else {
				picData = data.getData();
				pictFormat = data.getType().getFormat();
			}
			vCardPacket.setAvatar(picData, pictFormat);
			vCardPacket.save(connection);
		} else if (event instanceof AvatarEvent || event instanceof GetDetailsMessage) {
			final byte[] picData = vCardPacket.getAvatar(); 
			if (picData != null) {
				if (picData.length > 0) {
					final EIMChecksum picChecksum = new EIMChecksum(vCardPacket.getAvatarHash());
					final EIMPictureData data = new EIMPictureData(parsePictureType(vCardPacket.getAvatarMimeType()), picData);
					notifyListeners(new PictureMessage(data, picChecksum, null));
				} else {
					logger.traceWarn(LogModule.XMPP, "Received vcard has empty picture data:\n" + vCardPacket);
				}
			} else {
				notifyListeners(new PictureChecksumMessage(null));
			}			
			final Map map = vCardToMap(vCardPacket);
			final EIMDetailsUser details = new EIMDetailsUser(map);
			notifyListeners(new DetailsEvent(details, 2, true));
		} 
	}

	/**
	 * Known keys are mapped to vCard fields and unknown keys are ignored; values must be Strings
	 * or the cast throws. The nickname is always set, to an empty string when the new details have
	 * none.
	 */
	private void fillVCardFromDetails(VCardPacket newVCard, SetOwnerDetailsMessage setDetail) {
		final EIMDetailsUser detailsNew = setDetail.getDetailsNew();
		final Map propsNew = detailsNew.getListProp();
		Set keys = propsNew.keySet();
		Iterator iter = keys.iterator();
		String birthDay = null;
		String birthDayDate = null;
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String val = (String) propsNew.get(key);
			
			if (key.equals("StrNameFirst")) {
				newVCard.setFirstName(val);
			} else if (key.equals("StrNameLast")) {
				newVCard.setLastName(val);
			} else if (key.equals("StrNameMiddle")) {
				newVCard.setMiddleName(val);
			} else if (key.equals("StrNameFull")) {
				newVCard.setField("FN",val);
			} else if (key.equals("StrCompany")) {
				newVCard.setOrganization(val);
			} else if (key.equals("StrEmail")) {
				newVCard.setEmailHome(val);
			} else if (key.equals("StrEmail2")) {
				newVCard.setEmailWork(val);
			} else if (key.equals("StrUrl")) {
				newVCard.setField("URL",val);
			} else if (key.equals("StrComment")) {
				newVCard.setField("DESC", val);
			} else if (key.equals("StrTitle")) {
				newVCard.setField("TITLE",val);
			} else if (key.equals("StrBirthday")) {
				birthDay = val;
			} else if (key.equals("StrDateBirthday")) {
				birthDayDate = val;
			} else if (key.equals("StrZipHome")) {
				newVCard.setAddressFieldHome("PCODE", val);
			} else if (key.equals("StrStateHome")) {
				newVCard.setAddressFieldHome("REGION", val);
			} else if (key.equals("StrAddressHome")) {
				newVCard.setAddressFieldHome("STREET", val);
			} else if (key.equals("StrCountryHome")) {
				newVCard.setAddressFieldHome("CTRY", val);
			} else if (key.equals("StrCityHome")) {
				newVCard.setAddressFieldHome("LOCALITY", val);
			} else if (key.equals("StrZipWork")) {
				newVCard.setAddressFieldWork("PCODE", val);
			} else if (key.equals("StrStateWork")) {
				newVCard.setAddressFieldWork("REGION", val);
			} else if (key.equals("StrAddressWork")) {
				newVCard.setAddressFieldWork("STREET", val);
			} else if (key.equals("StrCountryWork")) {
				newVCard.setAddressFieldWork("CTRY", val);
			} else if (key.equals("StrCityWork")) {
				newVCard.setAddressFieldWork("LOCALITY", val);
			} else if (key.equals("StrPhoneHome")) {
				newVCard.setPhoneHome("VOICE", val);
			} else if (key.equals("StrPhoneWork")) {
				newVCard.setPhoneWork("VOICE", val);
			}
		}		
		if (detailsNew.getNameNick() != null) {
			newVCard.setNickName(detailsNew.getNameNick());
		} else {
			newVCard.setNickName("");
		}
		// A dated birthday takes precedence and is converted to ISO 8601; otherwise the free-text
		// birthday is stored as is. With neither key present, or with an unparsable date, BDAY is
		// set to null.
		if (birthDayDate != null) {
			newVCard.setField("BDAY", formatBirthdayIso(birthDayDate));
		} else {
			newVCard.setField("BDAY", birthDay);			
		}
	}
	
	/**
	 * Expects the pattern dd-MM-yyyy HH:mm:ss:SSS, for example "05-03-1990 00:00:00:000". Any
	 * parse or format exception is logged and null is returned.
	 */
	private static final String formatBirthdayIso(String stringDate) {
		String dateVal = stringDate;
		String birth = null;
		EIMManagerDate manager = EIMManagerDate.getInstance();
		
		try {
			Date date = manager.parseDate(dateVal, "dd-MM-yyyy HH:mm:ss:SSS");
			
			birth = DateFormatUtil.formatISO8601Date(date);
		} catch (Exception ex) {
			logger.traceWarn(LogModule.XMPP, "Invalid formatted date ="+stringDate+"':" + ex);
		}
		return birth;
	}
	
	/**
	 * Reverses formatBirthdayIso. A value that parses as ISO 8601 fills StrDateBirthday and nulls
	 * StrBirthday, and a value such as "spring" fills StrBirthday and nulls StrDateBirthday. Both
	 * keys are always put, possibly with null values.
	 */
	private static void putBirthdayFields(final String format, final Map<String, String> map) {
		Date bd = null;
		if (format != null) {
			try {
				bd = DateFormatUtil.parseISO8601(format);
			} catch (final ParseException ex) {
				logger.traceWarn(LogModule.XMPP, "Invalid formatted date ="+format+"':" + ex);
			}
		}
		String birthday;
		String birthdayDate;
		if (bd != null) {
			birthday = null;  
			birthdayDate = EIMManagerDate.getInstance().formatDate(bd, "dd-MM-yyyy HH:mm:ss:SSS");
		} else {
			birthday = format;
			birthdayDate = null;
		}
		map.put("StrBirthday", birthday);
		map.put("StrDateBirthday", birthdayDate);
	}
	
	/**
	 * Every key is put even when the vCard field is missing, so the map can hold null values;
	 * these keys match those read by fillVCardFromDetails.
	 */
	public static Map vCardToMap(VCardPacket vCardPacket) {
		final Map map = new HashMap();
		map.put("StrNameNick", vCardPacket.getNickName());
		map.put("StrNameFull",vCardPacket.getField("FN"));
		map.put("StrNameFirst", vCardPacket.getFirstName());
		map.put("StrNameLast", vCardPacket.getLastName());
		map.put("StrNameMiddle", vCardPacket.getMiddleName());
		map.put("StrCompany", vCardPacket.getOrganization());
		map.put("StrEmail", vCardPacket.getEmailHome());
		map.put("StrEmail2", vCardPacket.getEmailWork());
		// Url
		map.put("StrUrl", vCardPacket.getField("URL"));
		map.put("StrComment", vCardPacket.getField("DESC"));
		map.put("StrTitle", vCardPacket.getField("TITLE"));
		map.put("StrZipHome", vCardPacket.getAddressFieldHome("PCODE"));
		map.put("StrStateHome", vCardPacket.getAddressFieldHome("REGION"));
		map.put("StrAddressHome", vCardPacket.getAddressFieldHome("STREET"));
		map.put("StrCountryHome", vCardPacket.getAddressFieldHome("CTRY"));
		map.put("StrCityHome", vCardPacket.getAddressFieldHome("LOCALITY"));
		map.put("StrZipWork", vCardPacket.getAddressFieldWork("PCODE"));
		map.put("StrStateWork", vCardPacket.getAddressFieldWork("REGION"));
		map.put("StrAddressWork", vCardPacket.getAddressFieldWork("STREET"));
		map.put("StrCountryWork", vCardPacket.getAddressFieldWork("CTRY"));
		map.put("StrCityWork", vCardPacket.getAddressFieldWork("LOCALITY"));
		map.put("StrPhoneHome", vCardPacket.getPhoneHome("VOICE"));
		map.put("StrPhoneWork", vCardPacket.getPhoneWork("VOICE"));
		
		putBirthdayFields(vCardPacket.getField("BDAY"), map);
		return map;
	}	
	
	// -------------------------------------------------------------------------
	// Accessors
	//
		
	
	// Getters and setters
	public com.zalrelix.eim.service.xmpp.chat.extension.ChatStateListener getGroupHandler() {
		return groupHandler;
	}
	
	public RosterPacketHandler getRosterHandler() {
		return rosterHandler;
	}
	
	/**
	 * When no handler is stored, a new one is created but not kept, so each such call returns a
	 * different instance.
	 */
	public XmppRosterHandler getEventHandler() { 
		return eventHandler != null ? eventHandler : createEventHandler(); 
	}
	
	/**
	 * Visible means the name equals this session's own address without its resource, for example
	 * "me@host" for "me@host/res", or has no "@" at all. Requires a connection.
	 */
	public boolean isContactVisible(UidUser user) {
		String userName = user.getName();		
		return userName.equals(getConnection().getUser().split("/")[0]) || userName.indexOf("@") == -1;
	}
	
	public void onOwnerVCard(final VCardPacket vCardPacket) {
		final EIMPictureData picture;
		final byte[] picData = vCardPacket.getAvatar();
		final String userId;
		// With a domain login, "bob@host/r" keeps "bob@host"; otherwise it keeps "bob".
		if (loginWithDomain) {
			userId = vCardPacket.getFrom().split("/")[0];
		} else {
			userId = vCardPacket.getFrom().split("@")[0];
		}
		
		final UidUser user = getFactory().createUidUser(userId);
		// Without a domain login the kept id has no "@", so this is always true. With one, it is
		// true only when the id equals the session's own bare address.
		final boolean vCardReceived = 
			userId.equals(connection.getUser().split("/")[0]) 
			|| userId.indexOf("@") == -1;
		
		if (picData != null) { // Picture set complete
			final EIMChecksum checksum = new EIMChecksum(vCardPacket.getAvatarHash());
			picture = new EIMPictureData(parsePictureType(vCardPacket.getAvatarMimeType()), picData);
			PictureMessage event;  
			if (vCardReceived) {
				event = new PictureMessage(picture, checksum, null);
				// For the owner's card the presence is re-sent with the new photo hash, or with an
				// empty hash when the picture was removed.
				presence.setPhotoHash(checksum.getChecksum());
				if (ntfDebugEnabled) {
					logger.traceInfo(LogModule.XMPP_NTF, presence.toXML());
				}
				connection.sendPacket(presence);				
			} else {
				event = new PictureMessage(user, picture, checksum, null); 
			}	
			notifyListeners(event);
			if (clientDebugEnabled) {
				logDebug(LogModule.XMPP_CL, "Add picture to owner");
			}
		} else { // picture was removed
			PictureChecksumMessage event;  
			if (vCardReceived) {
				event = new PictureChecksumMessage(null);
				presence.setPhotoHash("");
				if (ntfDebugEnabled) {
					logger.traceInfo(LogModule.XMPP_NTF, presence.toXML());
				}
				connection.sendPacket(presence);
				if (clientDebugEnabled) {
					logDebug(LogModule.XMPP_CL, "removing owner avatar");
				}
			} else {
				event = new PictureChecksumMessage(user, null); 
			}	
			notifyListeners(event);
		}				
		final Map map = vCardToMap(vCardPacket);
		final EIMDetailsUser details = new EIMDetailsUser(map);
		// Details are reported only when the map yields at least one entry.
		if (details.getCount() > 0) {
			notifyListeners(new DetailsEvent(details, 1, true));
			if (clientDebugEnabled) {
				logDebug(LogModule.XMPP_CL, "Owner changed details to " + details);
			}
		}	
	}	

	@Override
	public EIMClientSession openSession(UidUser user, Set files) {
		// The manager is created on first use and reused for later sessions.
		if (fileTransferManager == null) {
			fileTransferManager = new FileTransferManager(this);
		}
		return fileTransferManager.openSession(user, files);
	}	
	
	/**
	 * Only drops the file transfer manager, so the next openSession or getFileTransferManager
	 * builds a new one.
	 */
	public void resetPrivacyHandler() {
		fileTransferManager = null;
	}
	
	/**
	 * Matching is exact and case-sensitive; any other name throws IllegalArgumentException, and a
	 * null name throws NullPointerException. The roster callback catches the former and carries
	 * on.
	 */
	public void applyPrivacyMode(String activeList) {
		PermitMode permitMode;
		if (activeList.equals(PRIVACY_DENY_ALL)) {
			permitMode = PermitMode.DenyAll;
		} else if (activeList.equals(PRIVACY_DENY_SOME)) {
			permitMode = PermitMode.DenySome;
		} else if (activeList.equals(PRIVACY_PERMIT_ALL)) {
			permitMode = PermitMode.PermitAll;
		} else if (activeList.equals(PRIVACY_PERMIT_SOME)) {
			permitMode = PermitMode.PermitSome;
		} else {
			throw new IllegalArgumentException("Illegal permit mode: " + activeList);
		} 
		if (clientDebugEnabled) {
			logDebug(LogModule.XMPP_CL, " Active privacy list changed to " + activeList);			
		}
		notifyListeners(new PermissionChangeEvent(permitMode));
	}
	
	public PrivacyManager getPrivacyListManager() {
		return privacyListManager;
	}
	
	/**
	 * Reads only the DENY SOME list's items, skips items whose type is null, and adds each value
	 * as a user in the default group of the deny list. Uses eventHandler directly, so it must
	 * already be stored.
	 */
	public void fillDenyList(PrivacyIQ privacyLists) {
		if (clientDebugEnabled) {
			logDebug(LogModule.XMPP_CL, " Filling the DENY list");			
		}
		for (PrivacyItem permission : (List<PrivacyItem>) (List) privacyLists.getItemsFor(XmppClient.PRIVACY_DENY_SOME)) {
			if (permission.getType() == null) {
				continue;
			}
			
			final UidUser userId = getFactory().createUidUser(permission.getValue());
			final EIMUser user = getFactory().createUser(userId);
			final UidGroup group = getFactory().getDefaultUidGroup();
			Set<UidGroup> defaultGroup = new HashSet<UidGroup>();
			defaultGroup.add(group);
			eventHandler.addUserToGroups(ContactListType.DENY_TYPE, user, defaultGroup);
		}
	}

	/**
	 * Mirrors fillDenyList for the PERMIT SOME list and the permit list type, with the same
	 * eventHandler requirement.
	 */
	public void fillPermitList(PrivacyIQ privacyLists) {
		if (clientDebugEnabled) {
			logDebug(LogModule.XMPP_CL, " Filling the PERMIT list");			
		}
		for (PrivacyItem permission : (List<PrivacyItem>) (List) privacyLists.getItemsFor(XmppClient.PRIVACY_PERMIT_SOME)) {
			if (permission.getType() == null) {
				continue;
			}
			final UidUser userId = getFactory().createUidUser(permission.getValue());
			final UidGroup group = getFactory().getDefaultUidGroup();
			final EIMUser user = getFactory().createUser(userId);
			Set<UidGroup> defaultGroup = new HashSet<UidGroup>(); 
			defaultGroup.add(group);
			eventHandler.addUserToGroups(ContactListType.PERMIT_TYPE, user, defaultGroup);
		}
	}

	public StatusMessage getStatusMessage() {
		return statusMessage;
	}

	public PresencePacket getPresence() {
		return presence;
	}
	
	public void setPresence(PresencePacket presence) {
		this.presence = presence;
	}

	public boolean isDisconnected() {
		// Also true during a requested disconnect, while isConnected still reports true.
		return disconnecting || !isConnected();
	}

	public FileTransferManager getFileTransferManager() {
		// Created lazily and kept until resetPrivacyHandler clears it.
		if (fileTransferManager == null) {
			fileTransferManager = new FileTransferManager(this);
		}
		return fileTransferManager;
	}
	
	public ContactRepository getTypeManager() {
		return db;
	}
	
	/**
	 * Creates the event handler; subclasses may override it.
	 * @return Roster packet operations handler
	 */
	protected XmppRosterHandler createEventHandler() {
		// The default handler type; subclasses can return another XmppRosterHandler.
		return new PrivacyListHandler(this);
	}

	/**
	 * Only an address with a resource produces an event. For "ann@host/Home" the details hold the
	 * flag and "Home" for user "ann@host"; "ann@host" alone does nothing.
	 */
	public void onResourceChanged(String userId, boolean isGTalk) {
		final String[] ids = userId.split("/");
		if (ids.length > 1) {
			final Map map = new HashMap(2);
			map.put(INTER_FLAG_KEY, isGTalk);
			map.put(INTER_RESOURCE_KEY, ids[1]);
			final EIMDetailsUser details = new EIMDetailsUser(map);
			final UidUser user = getFactory().createUidUser(ids[0]);
			notifyListeners(new DetailsMessage(user, details, 2, false));
			if (clientDebugEnabled) {
				logDebug(LogModule.XMPP_CL, " Resource for user " + userId + " is " + ids[1]);
			}
		}
	}	

	/**
	 * The domain is stripped only when a pattern is configured, "@" is neither first nor last, the
	 * domain matches the pattern, and it equals the server name ignoring case. For example
	 * "ann@chat" with server "CHAT" gives "ann". In every other case the full name is returned.
	 */
	protected String filterLoginName(final String serverName) {		
		final Pattern pattern = ((XmppSettings) props).getDomainPattern();
		final String loginName = identAuth.getName();
		
		if (null != pattern) {
			final int index = loginName.indexOf('@');
			if (index > 0 && index < (loginName.length() - 1)) { // at index satisfies 0 < index < length()
				final String domain = loginName.substring(index + 1);
				if (pattern.matcher(domain).matches()) {
					if (domain.equalsIgnoreCase(serverName))  {
						final String filteredName = loginName.substring(0, index);
						if (connDebugEnabled) {
							logDebug(LogModule.XMPP_CONN, "Filter login name " + identAuth + " to " + filteredName + " for domain " + domain);
						}
						return filteredName;
					}
				}
			}
			
		}
		return loginName;
	}
	
	public void login() {
		try {			
			if (connDebugEnabled) {
				logDebug(LogModule.XMPP_CONN, "<- Logging with " + identAuth.getName().split("@")[0]);		
			}
			
			// No login is attempted once a disconnect has been requested.
			if (!disconnecting) {
				final String loginName = filterLoginName(connection.getServerName());
				connection.login(loginName, identAuth.getPassword(), identAuth.getApplicationIdentify(), identAuth.getUidService());
			}
		} catch (AccountException ex) {			
			// Account errors report 101 unless a disconnect is running. resetConnection(false)
			// tears down only when a connection exists and no disconnect is running.
			connecting = false;
			if (!disconnecting) {
				fireException(101, ex);
			}
			logger.traceWarnError(LogModule.XMPP_CONN, ex);
			resetConnection(false);
		} catch (Exception ex) {
			logger.traceWarnError(LogModule.XMPP_CONN, ex);
			connecting = false;
			// Other errors report 101 only while a connection still exists and no disconnect is
			// running.
			if (!disconnecting && isConnected()) {
				fireException(101, ex);
			}
			resetConnection(false);
		}
	}
	
	/**
	 * null gives UNKNOWN. A string without "/" is checked as a format itself, and "image/png"
	 * yields the format "png" if isSupportedFormat accepts it. "image/", "/png" and "a/b/c" all
	 * give UNKNOWN.
	 */
	public static EIMTypePicture parsePictureType(final String type) {
		final EIMTypePicture picType;
		if (type == null) {
			return EIMTypePicture.UNKNOWN;
		}
		final int sepPos = type.indexOf('/');
		if (sepPos == -1) {
			if (EIMTypePicture.isSupportedFormat(type)) {
				picType = EIMTypePicture.fromFormat(type);
			} else {
				picType = EIMTypePicture.UNKNOWN;
			}
		} else {
			if ((sepPos != type.lastIndexOf('/')) || (sepPos == type.length() - 1) || (sepPos == 0)) {
				picType = EIMTypePicture.UNKNOWN;
			} else {
				final String format = type.substring(sepPos + 1);
				if (EIMTypePicture.isSupportedFormat(format)) {
					picType = EIMTypePicture.fromFormat(format);
				} else {
					picType = EIMTypePicture.UNKNOWN;
				}			
			}
		}		
		return picType;
	}

	public boolean isUserInDomain(UidUser user) {
		// Delegates to the session adapter and requires an active connection.
		return getConnection().isUserInDomain(user);
	}
	
}
