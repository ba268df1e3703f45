/*
 * Builds outgoing ActionPacket objects and turns incoming packets into SessionEvent objects for
 * one connection. Each built packet is stamped with the current uidSession, and most also carry
 * the login uid taken from the IdentityManager. A PacketCodec is chosen once through
 * setProtocolType, and it must be set before sendText, encodePacket, readPacket, readPackets and
 * createKeepAlivePacket work. parsePackets copies the session id from each inbound packet before
 * dispatching it, so packets built afterwards carry the server's session id. The LOGON branch
 * stores a timestamp in the codec, and from then on keep-alives become idle requests.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.session.AwayStatus;
import com.zalrelix.eim.service.session.ClientSettings;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.Message;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PictureShare;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Protocol session: creates outgoing packets and dispatches incoming ones.
 */
public final class ProtocolSession {

	private static final EIMLogger log = EIMLogger.getInstance();
	/**
	 * Evaluated once when the class loads, so changing the log configuration later does not turn
	 * connection tracing on or off here.
	 */
	static final boolean connTraceEnabled = log.canLog(LogModule.YIM_CONN);

	/**
	 * Marks that no codec has been chosen yet; requireProtocolType and setProtocolType both test
	 * for this value.
	 */
	private static final int PROTO_NONE = 0; // invalid proto value
	public static final int PROTO_BINARY = 1; // binary proto value 
	public static final int PROTO_XML = 2; // XML proto value

	public static final boolean DEBUG_ENABLED = false;

	private final ClientSettings props;
	private final IdentityManager factory;

	/**
	 * Starts at 0 and setUidSession never stores 0, so once a real id arrives it can only be
	 * replaced by another nonzero id. Packets built before the first inbound packet carry 0.
	 */
	private long uidSession = 0;

	private final int protoVersion;

	/**
	 * Stays null until setProtocolType succeeds; the guarded methods call requireProtocolType
	 * first so they fail with IllegalStateException instead.
	 */
	private PacketCodec protocol =  null;
	private int protoType = PROTO_NONE;
	
	/**
	 * Shared by every message and buzz built here; nextRequestId increments it before formatting,
	 * so the first id is 1.
	 */
	private long requestSequence = 0;

	public ProtocolSession(ClientSettings p, IdentityManager f) {
		if (null == p) throw new NullPointerException("props");
		if (null == f) throw new NullPointerException("factoryObject");
		props = p;
		factory = f;
		// The version is read once here and kept in a final field, so later changes to the setting
		// never reach createAddBuddyPacket. Both arguments are checked for null above, so every
		// method can use props and factory without checks.
		protoVersion = p.parseInt("EIMYimVersionProto");
	}

	@Override
	public String toString() {
		// Used in log text, for example the picture-reject warning in parsePackets, so it
		// identifies the session by its identity manager.
		return factory.toString();
	}

	// check that protocol type is set
	private final void requireProtocolType() {
		// Precondition check for every method that touches the codec through it.
		if (protoType == PROTO_NONE) throw new IllegalStateException(
				"Undefined Protocol type");
	}

	public final void setProtocolType(int type) {
		// The type can be chosen only once per session; a second call throws even if it passes the
		// same type. The message shows the requested type, not the current one.
		if (protoType != PROTO_NONE) throw new IllegalStateException(
				"Proto already defined " + type);
		switch (type) {
			case PROTO_BINARY:
				// If the type is invalid or a codec constructor throws, protoType is still
				// PROTO_NONE, so a later call can try again.
				protocol = new YimBinaryCodec(props);
				break;
			case PROTO_XML:
				protocol = new YimXmlCodec(props);
				break;
			default:
				throw new IllegalArgumentException("Invalid protocol: " + type);
		}
		if (connTraceEnabled) {
			log.traceInfo(LogModule.YIM_CONN,
				"Set protocol: " + (type == PROTO_XML ? "XML" : "BIN"));
		}
		// Assigned only after the codec exists, so protoType is never set while protocol is still
		// null.
		protoType = type;
	}

	public int getProtocolType() {
		return protoType;
	}

	public final void setUidSession(long u) {
		// A zero id is logged and ignored, keeping the previous value; parsePackets relies on this
		// because it calls here for every inbound packet.
		if (0 != u) {
			uidSession = u;
		} else {
			log.traceWarn(LogModule.YIM_CONN, "Try to set invalid uidSession " +
					u);
		}
	}

	public void sendText(String str) {
		requireProtocolType();
		// Stores the string as the codec's session timestamp. After this, createKeepAlivePacket
		// returns an IdleRequest instead of a KEEP_ALIVE packet.
		protocol.setSessionTimestamp(str);
	}

	/**
	 * Retrieve a UserUid for a specific purpose for a specific connection
	 * context.
	 */
	private UserUid lookupFactoryConfig(int result) {
		// Passes the purpose code straight to the identity manager; every caller in this class
		// passes 2.
		return factory.getUidForPurpose(result);
	}

	private final ActionPacket createPacket(MessageType action,
			PresenceState status)
	{
		// A StatePacket carries no user uid, unlike createPacketWithStatus below, which adds the
		// login uid.
		return new StatePacket(uidSession, action, status);
	}

	private final ActionPacket createPacketWithStatus(MessageType action,
			PresenceState status)
	{
		return new UidPacket(uidSession, action, status,
				factory.getLoginUid());
	}

	/**
	 * Auth key request for the login uid.
	 */
	public final ActionPacket createAuthKeyPacket() {
		return new AuthGetKeyPacket(uidSession, factory.getLoginUid());
	}

	/**
	 * Login packet carrying the configured application version.
	 */
	public final ActionPacket createAppVersionPacket(CookieJar cookieJar,
			String ycookie)
	{
		// Both settings are read on each call, unlike protoVersion, which is fixed at
		// construction.
		final long version = props.parseLong("EIMYimVersionApp");
		final String display = props.parseChar("EIMYimVersionAppStr");
		return new WebLoginPacket(uidSession, version, display, factory
				.getLoginUid(), cookieJar, ycookie);
	}

	public final ActionPacket createLogoffPacket() {
		return new LogoffPacket(uidSession, factory.getLoginUid());
	}

	/**
	 * Builds a PING packet.
	 */
	public final ActionPacket createPingPacket() {
		return createPacket(MessageType.PING, PresenceState.AVAILABLE);
	}

	/**
	 * Keep-alive packet; an idle request once a session timestamp is known.
	 */
	public final ActionPacket createKeepAlivePacket() {
		// Reads the codec directly without requireProtocolType, so setProtocolType must have been
		// called or protocol is null. A null timestamp gives a KEEP_ALIVE packet with the login
		// uid; once LOGON has supplied key 24, an IdleRequest is built instead.
		final String ts = protocol.getSessionTimestamp();
		return ts == null ? 
			createPacketWithStatus(MessageType.KEEP_ALIVE,
				PresenceState.AVAILABLE) :
			new IdleRequest(uidSession, factory.getLoginUid()); 

	}

	public final ActionPacket createPluginThreeStepsPacket(PluginSessionInfo info) {
		return PluginPacket.createForThreeSteps(uidSession,
				factory.getLoginUid(), info);
	}

	/**
	 * Change the away state.
	 */
	public final ActionPacket createAwayStatusPacket(AwayStatus p) {
		return new StatusUpdate(uidSession, p);
	}

	public final ActionPacket createVisibleTogglePacket(boolean status) {
		return new VisibleToggleRequest(uidSession, status);
	}

	/**
	 * send a typing notification.
	 */
	public final ActionPacket createTypingNotificationPacket(UidUser uid,
			boolean flag)
	{
		// The buddy is converted to a UserUid through the identity manager; the other
		// UidUser-based builders below follow the same step.
		final UserUid buddyUid = factory.toUidUser(uid);
		return NotifyPacket.createTypingNotification(uidSession, factory
				.getLoginUid(), buddyUid, flag);
	}

	/**
	 * Send a text-based instance message
	 */
	public final ActionPacket createInstanceMessagePacket(UidUser buddyName,
			String text, Date timestamp, int sessionId)
	{
		final UserUid buddyUid = factory.toUidUser(buddyName);
		// Each message takes a fresh request id; for example, the first message of a session gets
		// "0000000000000001".
		Message msg = new Message(factory.getLoginUid(), buddyUid,
				text, timestamp, Message.MessageType.INSTANCE, false,
				nextRequestId(), 0);
		return new MessageRequest(uidSession, msg, sessionId);
	}

	/**
	 * Send a buzz
	 */
	public final ActionPacket createBuzzPacket(UidUser buddyName,
			Date timestamp, int sessionId)
	{
		final UserUid buddyUid = factory.toUidUser(buddyName);
		// A buzz is a Message with empty text and the BUZZ type. It draws from the same sequence
		// as text messages, so a buzz followed by a message uses ids 1 and 2.
		Message msg = new Message(factory.getLoginUid(), buddyUid, "", timestamp,
				Message.MessageType.BUZZ, false, nextRequestId(), 0);
		return new MessageRequest(uidSession, msg, sessionId);
	}

	public final ActionPacket createConfirmationPacket(UidUser buddyName,
			String text, int sessionId)
	{
		final UserUid buddyUid = factory.toUidUser(buddyName);
		return new ConfirmationPacket(uidSession, factory.getLoginUid(),
				buddyUid, text, sessionId);
	}

	public final ActionPacket createContactIgnorePacket(UserUid buddyUid,
			boolean flag)
	{
		return new ContactIgnorePacket(uidSession, factory.getLoginUid(),
				buddyUid, flag);
	}

	/**
	 * Add a contact to a group.
	 */
	public final ActionPacket createAddBuddyPacket(UserUid buddyUid,
			UidGroup groupUid, String desc, String gift, String iconUrl)
	{
		// Uses the version read once in the constructor, so AddBuddyPacket sees the value that was
		// configured when this session was created.
		return AddBuddyPacket.create(uidSession, protoVersion,
				factory.getLoginUid(), buddyUid, groupUid, desc, gift, iconUrl);
	}

	public final ActionPacket createRemoveBuddyPacket(UserUid buddyUid,
			UidGroup groupUid)
	{
		return new RemBuddyPacket(uidSession, factory.getLoginUid(), buddyUid,
				groupUid);
	}

	/**
	 * Move a user from one group to another.
	 */
	public final ActionPacket createChangeGroupPacket(UserUid buddyUid,
			UidGroup origGroupUid, UidGroup newGroupUid)
	{
		return new ChangeGroupPacket(uidSession, factory.getLoginUid(),
				buddyUid, origGroupUid, newGroupUid);
	}

	public final ActionPacket createGroupRenamePacket(UidGroup g1, UidGroup g2) {
		return new GroupRenameRequest(uidSession, factory.getLoginUid(), g1, g2);
	}

	public final ActionPacket createAuthorizationPacket(UserUid uid,
			String name, boolean flag) {
		return new AuthorizationPacket(uidSession, factory.getLoginUid(),
				uid, name, flag);
	}

	public final ActionPacket createPictureNotificationPacket(UserUid uid,
			PictureShare type) {
		return new PictureNotificationPacket(uidSession, factory.getLoginUid(),
				uid, type);
	}

	/**
	 * Picture profile packet for the uid of purpose 2.
	 */
	public final ActionPacket createPictureInfoPacket() {
		// The picture builders here all address the uid for purpose 2 instead of the login uid.
		return new PictureInfoRequest(uidSession, 
				lookupFactoryConfig(2));
	}

	/**
	 * start sharing a user picture
	 */
	public final ActionPacket createPictureSharePacket(UidUser buddyName, int id,
			URL url, String file)
	{
		final UserUid buddyUid = factory.toUidUser(buddyName);
		return new PictureSharePacket(uidSession, factory.getLoginUid(),
				buddyUid, id, url, file);
	}

	/**
	 * Uploads a picture as binary data.
	 */
	public final ActionPacket createPictureUploadPacket(String file,
			byte[] binaryPicture)
	{
		return new PictureUploadPacket(uidSession, lookupFactoryConfig(
				2), file,
				binaryPicture);
	}

	/**
	 * Sends the picture checksum.
	 */
	public final ActionPacket createPictureChecksumPacket(String md5) {
		return new PictureChecksumPacket(uidSession, lookupFactoryConfig(
				2), md5);
	}

	/**
	 * Set the share type packet.
	 */
	public final ActionPacket createShareTypePacket(int shareType) {
		return ShareTypePacket.create(uidSession, lookupFactoryConfig(
				2), shareType);
	}

	public final ActionPacket createFileListPacket(UidUser uidFrom,
			String message, String token, Set files)
	{
		final UserUid buddyUid = factory.toUidUser(uidFrom);
		return FileTransferPacket.createFileList(uidSession, factory
				.getLoginUid(), buddyUid, message, token, files);
	}

	public final ActionPacket createFileActionPacket(int action,
			UidUser uidFrom, String token)
	{
		final UserUid buddyUid = factory.toUidUser(uidFrom);
		return FileTransferPacket.createFileAction(uidSession, action, factory
				.getLoginUid(), buddyUid, token);
	}

	/**
	 * Accept file transfer
	 */
	public final ActionPacket createFileAcceptPacket(UidUser uidFrom,
			String file, String token, String relayToken)
	{
		final UserUid buddyUid = factory.toUidUser(uidFrom);
		return FileTransferActionRequest.createAccept(uidSession,
				factory.getLoginUid(), buddyUid, file, token, relayToken);
	}

	public final ActionPacket createDownloadResponsePacket(UidUser uidFrom,
			String token) {
		final UserUid buddyUid = factory.toUidUser(uidFrom);
		// Builds an ACTION_DECLINE action; accepting goes through createFileAcceptPacket, which
		// also carries the file name and relay token.
		return FileTransferActionRequest.createAction(uidSession,
				FileTransferActionRequest.ACTION_DECLINE,
				factory.getLoginUid(), buddyUid, token);
	}

	public final ActionPacket createFileAbortPacket(UidUser uidFrom,
			String token) {
		final UserUid buddyUid = factory.toUidUser(uidFrom);
		return FileTransferActionRequest.createAction(uidSession,
				FileTransferActionRequest.ACTION_ABORT, factory.getLoginUid(),
				buddyUid, token);
	}

	/**
	 * send a file transfer invite
	 */
	public final ActionPacket createFileOfferPacket(UidUser uidFrom,
			String token) {
		final UserUid buddyUid = factory.toUidUser(uidFrom);
		return FileTransferActionRequest.createOffer(uidSession,
				factory.getLoginUid(), buddyUid, token);

	}

	public final ActionPacket createFileInfoPacket(UidUser uidFrom,
			String token, String fileName, String relayHost) {
		final UserUid buddyUid = factory.toUidUser(uidFrom);
		return FileTransferInfoRequest.createFileInfo(uidSession, factory
				.getLoginUid(), buddyUid, token, fileName, relayHost);
	}

	public final ActionPacket createFileErrorInfoPacket(UidUser uidFrom,
			String token) {
		final UserUid buddyUid = factory.toUidUser(uidFrom);
		return FileTransferInfoRequest.createErrorInfo(uidSession, factory
				.getLoginUid(), buddyUid, token);
	}

	public final ActionPacket createContactDetailsPacket(
			UserUid buddyUid, String group) {
		return new ContactDetailsRequest(uidSession, factory.getLoginUid(),
				buddyUid, group);
	}

	public final ActionPacket createConferenceInvitePacket(ConferenceUid roomUid,
			boolean flag, String group, Set users, Set blocked,
			String message)	
	{
		return ConferencePacket.createInvite(uidSession, factory.getLoginUid(),
				roomUid, flag, group, users, blocked, message);
	}

	public final ActionPacket createConferenceMessagePacket(ConferenceUid roomUid,
			String group, Set users)
	{
		// ConferencePacket.createMessage takes users before group, the reverse of this method's
		// parameter order.
		return ConferencePacket.createMessage(uidSession, factory.getLoginUid(),
				roomUid, users, group);
	}

	public final ActionPacket createConferenceLogoutPacket(ConferenceUid roomUid,
			Set users, Set blocked, boolean flag)
	{
		return ConferencePacket.createLogout(uidSession, factory.getLoginUid(), 
				roomUid, users, blocked, flag);
	}

	public final ActionPacket createConferenceLoginPacket(ConferenceUid roomUid,
			Set users, Set blocked)
	{
		return ConferencePacket.createLogin(uidSession, factory.getLoginUid(), 
				roomUid, users, blocked);
	}

	public final ActionPacket createConferenceDeclinePacket(ConferenceUid roomUid,
			Set users, Set blocked, String reason)
	{
		return  ConferencePacket.createDecline(uidSession, factory.getLoginUid(), 
				roomUid, users, blocked, reason);
	}

	public final ActionPacket createSharePhotoPacket(UserUid fromUid) {
		return  SharePhotoPacket.createSharePhoto(uidSession,
				factory.getLoginUid(), fromUid);
	}

	public final ActionPacket createGameNegotiatePacket(UserUid uidTo,
			String gameId, String instanceId) {
		return  GameNegotiatePacket.newGameNegotiate(uidSession,
				factory.getLoginUid(), uidTo, gameId, instanceId);	
	}

	public final ActionPacket createPluginFiveStepsPacket(PluginSessionInfo info) {
		return PluginPacket.createForFiveSteps(uidSession,
				factory.getLoginUid(), info);	
	}

	public final ActionPacket createWebCamInvitePacket(UserUid contactUid) {
		return NotifyPacket.createWebCamInviteNotification(uidSession,
				factory.getLoginUid(), contactUid);
	}

	// Returns a list with the primary packet first
	public final List parsePackets(InboundPacket packet)
			throws TransportException
	{
		// The session id is updated before any parsing, so events created below and later outgoing
		// packets see the id from this packet; a zero id leaves the old one in place.
		setUidSession(packet.getSession());
		final MessageType action = packet.getAction();
		// Extra events are appended during the switch, and the primary event is put at the front
		// at the end. Every branch either assigns primary or throws, so a partial list is never
		// returned.
		final LinkedList reply = new LinkedList();
		final PresenceState status = packet.getStatus();
		final SessionEvent primary;
		
		switch (action) {
			case ERRORSERVER:
				primary = new ErrorRequest(packet);
				break;
			case NEWMAIL:
				primary = new NewEmailPacket(packet);
				break;
			case ISBACK:
			case ISAWAY:
				primary = StateUpdate.parse(packet, factory, props);
				break;
			case GOTGROUPRENAME:
				// Actions that are recognised but not handled throw UnusedActionException; actions
				// with no case fall to the default branch and throw UnsupportedActionException
				// instead.
				throw new UnusedActionException(action);
			case GROUPRENAME:
				primary = new GroupRenamePacket(packet, factory);
				break;
			case ALERT:
				throw new UnusedActionException(action);
			case MESSAGE:
			case SYSMESSAGE:
				primary = new MessagePacket(packet, factory);
				break;
			case AVATAR:
				primary = PictureDescriptorUpdate.parseAttrUpdate(packet, factory,
						props);
				break;
			case PING:
				primary = PingRequest.parse(packet);
				break;
			case YAB_UPDATE:
				primary = AbOwnerUpdatePacket.parseFrom(packet, factory);
				break;
			case REJECTCONTACT:
			case Y7_AUTHORIZATION:
				primary = ContactAuthorizationPacket.createPacket(packet,
						factory);
				break;
			case AUTH_GETKEY:
				primary = new AuthStage1Packet(packet, factory);
				break;
			case LOGIN_FAILED:
				primary = new LoginFailedPacket(packet, factory);
				break;
			// A missing key 66 reads as -1 and so counts as a failed login. A success result is
			// not expected here and raises TransportException.
			case AUTH_LOGIN:
				// key 66 holds the login result; zero means success
				if (packet.getIntOrDefault(66, -1) != 0) {
					primary = new LoginFailedPacket(packet, factory);
				} else {
					throw new TransportException(
						"Receive AUTH_LOGIN with success result: " + packet);
				}
				break;
			case USERSTAT:
			case Y6_STATUS_UPDATE:
				primary = StateUpdate.parse(packet, factory, props);
				break;
			case Y8_STATUS:
				primary = StateUpdate.parse(packet, factory, props);
				break;
			case Y8_LIST:
				primary = ContactListRequest.parse(packet, factory);
				break;
			case LOGOFF:
				// With key 7 present, the logoff is parsed as a contact state change. Without it,
				// an ERROR status becomes an ErrorRequest and anything else a DisconnectPacket
				// with code 0 and no reason.
				if (packet.hasKey(7)) {
					primary = StateUpdate.parse(packet, factory, props);
				} else {
					if (packet.getStatus() == PresenceState.ERROR) {
						primary = new ErrorRequest(packet);
					} else {
						primary = new DisconnectPacket(0, null);
					}
				}
				break;
			case LOGON:
				// The timestamp in key 24 is stored through sendText before the state update is
				// parsed. sendText needs the protocol type set, otherwise this branch throws
				// IllegalStateException.
				final String timestamp = packet.getString(24);
				if (null != timestamp) {
					sendText(timestamp);
				}
				primary = StateUpdate.parse(packet, factory, props);
				break;
			case INIT_SESSION:
				// LoginPacket is the primary event and InitSession is always added after it. For
				// example, version 15 gives the list LoginPacket, InitSession, ContactListRequest,
				// while version 16 or 0 gives only the first two.
				primary = new LoginPacket(packet);
				final InitSession session = InitSession.parse(packet, factory, props);
				reply.add(session);
				final int y7Version = packet.getVersion();
				if (y7Version > 0 && y7Version < 0x10) {
					// versions below 16 also get a contact list packet
					reply.add(ContactListRequest.parse(packet, factory));
				}
				break;
			case FILETRANSFER:
			case Y7_FILETRANSFER:
				primary = FileTransferSessionPacket.parseFileTransfer(packet, factory);
				break;
			case Y7_FILETRANSFERACCEPT:
				primary = FileTransfer.parse(packet, factory);
				break;
			case NOTIFY:
				primary = NotificationPacket.parseFrom(packet, factory);
				break;
			case Y7_FILETRANSFERINFO:
				primary = FileTransferInfoPacket.parseFileTransferInfo(packet,
						factory, props);
				break;
			case Y7_CHANGE_GROUP:
				primary = new ContactMovePacket(packet, factory);
				break;
			case Y7_CONTACT_DETAILS:
				primary = UserDetailsPacket.parseDetails(packet, factory);
				break;
			case PINGBOX_LIST:
			case PINGBOX_STATUS:
				throw new UnusedActionException(action);
			case A_00EB:
				throw new UnusedActionException(action);
			case ADDBUDDY:
			case REMBUDDY:
				primary = ContactAction.parse(packet, factory);
				break;
			case NEWCONTACT:
				// For NEWCONTACT the presence status selects the event: ONVACATION and NOTATHOME
				// become authorization requests, BRB becomes a state update, and any other status
				// throws.
				switch (status) {
					case ONVACATION:
					case NOTATHOME:
						primary = ContactAuthorizationPacket.createPacket(packet,
								factory);
						break;
					case BRB:
						primary = StateUpdate.parse(packet, factory, props);
						break;
					default:
						throw new TransportException(
							"Unknown new contact result: " + status);
				}
				break;
			case IGNORECONTACT:
				primary = new ContactIgnoreResult(packet, factory);
				break;
			case ADDIGNORE:
				throw new UnusedActionException(action);
			case A_00EF:
				throw new UnusedActionException(action);
			case PICTURE_CHECKSUM:
				primary = PictureAttrPacket.parseFrom(packet, factory);
				break;
			case PICTURE:
				// key 13 holds the picture event type
				final int subtype = packet.getIntOrDefault(13, -1);
				// A missing key 13 reads as -1 and falls to the default branch, which throws.
				// Subtype 3 is not thrown; it is logged and returned as an ErrorRequest.
				switch (subtype) {
					case 1:
						primary = PictureOwnerRequest.parse(packet, factory);
						break;
					case 2:
						primary = PictureAttrPacket.parseFrom(packet, factory);
						break;
					case 3:
						log.traceWarn(LogModule.YIM_PROTO,
							"User reject to work with picture: " + this + ": " +
							packet);
						primary = new ErrorRequest(packet);
						break;
					default:
						throw new TransportException(
							"Unknown picture event type " + subtype +
							" in: " + packet);
				}
				break;
			case PICTURE_UPLOAD:
				// An error status on an upload reply becomes an ErrorRequest; otherwise the reply
				// is parsed as a photo update.
				if (packet.getStatus().isError()) {
					primary = new ErrorRequest(packet);
				} else {
					primary = PhotoUpdate.parse(packet, factory);
				}
				break;
			case PICTURE_UPDATE:
				throw new UnusedActionException(action);
			case PICTURE_STATUS:
				// with key 4 present it is handled like an avatar update
				if (packet.hasKey(4)) {
					primary = PictureDescriptorUpdate.parseAttrUpdate(packet,
							factory, props);
				} else {
					primary = PictureShareUpdate.parse(packet, factory);
				}
				break;
			case CONFERENCE_INVITE:
			case CONFERENCE_ADD_INVITE:
				primary = ConferenceInvitePacket.create(packet, factory);
				break;
			case CONFERENCE_DECLINE:
				primary = ConferenceDeclineRequest.parse(packet, factory);
				break;
			case CONFERENCE_LOGOUT:
			case CONFERENCE_LOGIN:
				primary = ConferencePresencePacket.parseConference(packet,
						factory);
				break;
			case CONFERENCE_MESSAGE:
				primary = ConferenceMessagePacket.parse(packet, factory);
				break;
			case SKINNAME:
				primary = SkinPacket.parse(packet);
				break;
			case A_010F:
				throw new UnusedActionException(action);
			case PEERTOPEER:
				throw new UnusedActionException(action);
			case SHARE_PHOTO:
				primary = PhotoShareInvite.parseInvite(packet, factory);
				break;
			case GAME_NEGOTIATE:
				primary = GameInvite.parse(packet, factory);
				break;
			case VIDEO_SHARING:
			case SCRIBBLER_NEGOTIATE:
				primary = ScribblerPacket.parseFrom(packet, factory);
				break;
			case A_011C:
				throw new UnusedActionException(action);
			default:
				throw new UnsupportedActionException(packet);
		}
		// Puts the primary event first, ahead of any extras added by the INIT_SESSION branch.
		reply.addFirst(primary);
		return reply;
	}
	
	public byte[] encodePacket(ActionPacket packet) {
		requireProtocolType();
		// Serialization depends entirely on the codec chosen in setProtocolType, binary or XML.
		return protocol.encode(packet);
	}
	
	public List<InboundPacket> readPackets(InputStream is)
			throws IOException, TransportException {
		requireProtocolType();
		// Decodes every packet the codec reads from the stream in one call; readPacket below
		// returns a single packet instead.
		return protocol.decodeList(is);
	}
	
	public InboundPacket readPacket(InputStream is)
			throws IOException, TransportException {
		requireProtocolType();
		return protocol.decode(is);
	}

	private final String nextRequestId() {
		// Increment then format as 16 zero-padded uppercase hex digits; for example, a counter of
		// 255 yields "00000000000000FF".
		++requestSequence;
		return String.format("%1$016X", requestSequence);
	}
	
}
