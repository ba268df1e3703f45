/*
 * Implements a messaging client session on top of an EIMSession. Public calls are checked against
 * the owner's presence state and the service capabilities, then turned into Action objects and
 * passed to the service through sendEvent. Events from the service enter through dispatchEvent and
 * are routed by type in handleEvent to the OwnerModel, to the file-transfer, conference or e-mail
 * helpers, or to the registered IClientListener objects. The owner state kept by OwnerModel is the
 * shared gate: connect moves it from OFFLINE to CONNECTING, a ConnectionStateEvent later sets
 * ONLINE or OFFLINE, and disconnect sets DISCONNECTING. Outgoing actions are dropped unless the
 * owner is online, and incoming events other than admin and connection-state events are ignored
 * while the owner is not online.
 */
package com.zalrelix.eim.model;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IClientListener.ReasonClose;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IEIMCaps.Cap;
import com.zalrelix.eim.IFileTransferInvitationListener;
import com.zalrelix.eim.IFileTransferOutgoing;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IManipulatorContact;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.IMessage.Reason;
import com.zalrelix.eim.conference.IEIMManipulatorConference;
import com.zalrelix.eim.contactlist.IEIMManipulatorContactList;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.dev.EIMMonitor;
import com.zalrelix.eim.email.IEIMManipulatorEmailBox;
import com.zalrelix.eim.model.conference.Conference;
import com.zalrelix.eim.model.conference.ConferenceLeaveRequest;
import com.zalrelix.eim.model.conference.ConferenceManipulator;
import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.event.AdminMessageEvent;
import com.zalrelix.eim.model.event.AuthMessage;
import com.zalrelix.eim.model.event.AuthorizationEvent;
import com.zalrelix.eim.model.event.AvatarEvent;
import com.zalrelix.eim.model.event.BaseEvent;
import com.zalrelix.eim.model.event.Command;
import com.zalrelix.eim.model.event.CompositeEvent;
import com.zalrelix.eim.model.event.ConnectionStateEvent;
import com.zalrelix.eim.model.event.ContactRemoveEvent;
import com.zalrelix.eim.model.event.DetailsEvent;
import com.zalrelix.eim.model.event.DetailsMessage;
import com.zalrelix.eim.model.event.EmailEvent;
import com.zalrelix.eim.model.event.FileSendRequest;
import com.zalrelix.eim.model.event.IncomingMessageEvent;
import com.zalrelix.eim.model.event.NotifyIncoming;
import com.zalrelix.eim.model.event.NotifyOutgoing;
import com.zalrelix.eim.model.event.PictureChecksumMessage;
import com.zalrelix.eim.model.event.PictureMessage;
import com.zalrelix.eim.model.event.PictureSetMessage;
import com.zalrelix.eim.model.event.SetOwnerDetailsMessage;
import com.zalrelix.eim.model.event.StatusChangeEvent;
import com.zalrelix.eim.model.event.StatusMessage;
import com.zalrelix.eim.model.event.StatusUpdateEvent;
import com.zalrelix.eim.model.event.UserDetailsMessage;
import com.zalrelix.eim.model.exception.EIMException;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.exception.EIMExceptionPermission;
import com.zalrelix.eim.model.exception.EIMExceptionUnsupported;
import com.zalrelix.eim.model.exception.InvalidDetailException;
import com.zalrelix.eim.model.filetransfer.FileTransferManager;
import com.zalrelix.eim.model.picture.IEIMPictureData;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.picture.EIMPictureData;
import com.zalrelix.eim.picture.IEIMManipulatorPicture;
import com.zalrelix.eim.storage.EIMProviderStorage;
import com.zalrelix.eim.util.EIMManagerDate;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

/**
 * Default client implementation
 */
final class ClientImpl implements IClient, ClientOperations {
	/**
	 * Every monitor call below is guarded by isEnabled, so timing and counting are skipped when
	 * the monitor is off.
	 */
	private final static EIMMonitor monitor = EIMMonitor.getInstance();
	private final static EIMLogger debugLog = EIMLogger.getInstance();
	/**
	 * These tag flags are read once when the class loads and default to false, so changing a tag
	 * later has no effect on this class.
	 */
	private final static boolean logClientListener = debugLog.getTagFlag("LogClientListener", false);
	private final static boolean logClientCalls = debugLog.getTagFlag("LogClientCalls", false);

	/**
	 * Package-private switch that enables the send and receive traces in sendEvent and
	 * handleEvent.
	 */
	final static boolean logEvent = debugLog.getTagFlag("LogEvent", false);

	/**
	 * Format tag given to status messages in setStatus; instant messages in sendMessage are
	 * wrapped with "html" instead.
	 */
	final static String plainFormat = "plain";

	/**
	 * Created in the constructor before the service update hook is registered, and used by both
	 * the event handlers and the contact-list forwarder.
	 */
	private final ListenerNotifier listenerDispatcher;
	private final EIMClientIdentAuth ident;
	private final IEIMFactoryObject factory;
	private final ContactDataSource codec;
	private final OwnerModel ownerModel;
	private final FileTransferManager fileTransfers;
	private final ConferenceManipulator conferences;
	/**
	 * Built over ownerModel; consulted before outgoing messages and file transfers, and for
	 * incoming messages and file invitations.
	 */
	private final ContactPermission contactActivity;
	/**
	 * Null when the service lacks Cap.EmailBox; getManipulatorEmailBox and handleEmailEvent both
	 * check for that case.
	 */
	private final EmailBoxManipulator emailBox;
	private final EIMSession service;

	/**
	 * IClient constructor
	 * 
	 * @param identification
	 *            client identification information
	 * @param service
	 *            underlying service
	 * @param storage
	 *            store for settings and data caching
	 */
	protected ClientImpl(EIMClientIdentAuth identification, EIMSession service, EIMProviderStorage storage) {
		super();
		// Both arguments are required; storage is passed on to OwnerModel without a check here.
		if (null == identification) {
			throw new NullPointerException("identification");
		} else if (null == service) {
			throw new NullPointerException("service");
		}

		this.ident = identification;
		this.service = service;

		listenerDispatcher = new ListenerNotifier(this);
		// Every update from the service, whether composite or single, enters this client through
		// dispatchEvent.
		service.deliver(new UpdateListener() {
			@Override
			public void onUpdate(BaseEvent update) {
				dispatchEvent(update);
			}
		});

		factory = service.getFactory();

		codec = service.getRoster();

		// The owner uid is built from the identification name and shared by OwnerModel, the
		// file-transfer manager and the conference manipulator.
		UidUser uidOwner = factory.createUidUser(identification.getName());
		// Actions sent by OwnerModel and ConferenceManipulator go through sendEvent, so they obey
		// the same online-state gate as calls made directly on this client.
		NetworkListener sender = new NetworkListener() {
			@Override
			public void onEvent(Action event) throws EIMExceptionNet {
				sendEvent(event);
			}
		};
		ContactChangeForwarder listener = new ContactChangeForwarder();
		// OwnerModel gets this client twice, as its client and as its ClientOperations, plus the
		// forwarder that turns contact-list changes into listener notifications.
		ownerModel = new OwnerModel(this, uidOwner, factory, sender, this, listener, service.getCaps(), storage);
		// The owner model is registered as the session listener only once it has been built.
		service.setSessionListener(ownerModel);

		fileTransfers = new FileTransferManager(this, uidOwner, service);
		contactActivity = new ContactListPermitChecker(ownerModel);
		conferences = new ConferenceManipulator(this, uidOwner, factory, codec, sender, service.getCaps());
		// The e-mail helper exists only for services that report Cap.EmailBox.
		this.emailBox = service.getCaps().isSupported(Cap.EmailBox) ? new EmailBoxManipulator(this) : null;
	}

	@Override
	public int getProtocol() {
		if (logClientCalls) {
			logCall("getProtocol");
		}
		return ident.getUidService();
	}

	@Override
	public String toString() {
		// The text is the identification followed by the current owner state in quotes.
		StringBuilder text = new StringBuilder();
		text.append(ident.toString());
		text.append(" status: '");
		text.append(ownerModel.getState());
		text.append('\'');
		return text.toString();
	}

	@Override
	public String getName() {
		if (logClientCalls) {
			logCall("getName");
		}
		return ownerModel.getCurrentUser().getName();
	}

	@Override
	public int getStatus() {
		if (logClientCalls) {
			logCall("getStatus");
		}
		// Converts the internal EIMState into the integer status of the public API; setStatus goes
		// the other way with fromMainStatus.
		return ownerModel.getState().toMainStatus();
	}

	@Override
	public Date getStatusTimeStamp() {
		if (logClientCalls) {
			logCall("getStatusTimeStamp");
		}
		return ownerModel.getStatus().getTimeStampStatus();
	}

	@Override
	public Date getSignOnTimeStamp() {
		if (logClientCalls) {
			logCall("getSignOnTimeStamp");
		}
		return ownerModel.getStatus().getTimeStampSignOn();
	}

	@Override
	public final Date getIdleTimeStamp() {
		if (logClientCalls) {
			logCall("getIdleTimeStamp");
		}
		return ownerModel.getStatus().getTimeStampIdle();
	}

	@Override
	public final boolean setNickName(String newValue) throws IllegalArgumentException, EIMExceptionNet {
		// Returns false without sending anything when the new nickname equals the current one,
		// including the case where both are null.
		String curr = getNickName();

		if ((null != newValue && true == newValue.equals(curr)) || (null == newValue && null == curr)) {
			logInfo("nickname is the same and is not changed: " + newValue);
			return false;
		}

		if (null != newValue) {
			// A null nickname skips validation and is sent as the detail value; singletonMap
			// accepts a null value.
			factory.validateString(newValue, 2);
		}

		try {
			Map<String, String> details = Collections.singletonMap("StrNameNick", newValue);
			// The change is sent as an owner detail with visibility 2, so it goes through the same
			// online check, clamping and detail validation as changePropertiesOwner.
			return changePropertiesOwner(details, 2);
		} catch (Throwable e) {
			// Network and argument errors reach the caller; anything else, such as the
			// IllegalStateException from ensureOnline when the owner is offline, is logged and
			// reported as false.
			if (e instanceof EIMExceptionNet) {
				throw (EIMExceptionNet) e;
			} else if (e instanceof IllegalArgumentException) {
				throw (IllegalArgumentException) e;
			}

			debugLog.traceErrWithError(LogModule.GLOBAL, ident + ": Error - nickname is not changed", e);
			return false;
		}
	}

	@Override
	public String getNickName() {
		if (logClientCalls) {
			logCall("getNickName");
		}
		return ownerModel.getOwnerName();
	}

	@Override
	public final String getPassword() {
		if (logClientCalls) {
			logCall("getPassword");
		}
		return ident.getPassword();
	}

	@Override
	public final String getProtocolName() {
		if (logClientCalls) {
			logCall("getProtocolName");
		}
		return ident.getNameService();
	}

	@Override
	public final EIMClientIdentAuth getIdent() {
		if (logClientCalls) {
			logCall("getIdentification");
		}
		return ident;
	}

	@Override
	public final IManipulatorContact getManipulatorContact(int type) {
		if (logClientCalls) {
			logCall("getManipulatorContact type=" + type);
		}
		// The integer type goes through ContactListType.fromValue, which decides the outcome for
		// an unknown value.
		return ownerModel.getManipulator(ContactListType.fromValue(type));
	}

	@Override
	public final IEIMManipulatorContactList getManipulatorContactList() {
		if (logClientCalls) {
			logCall("getManipulatorContactList");
		}
		return ownerModel.getContactListManipulator();
	}

	@Override
	public IEIMManipulatorConference getManipulatorConference() throws EIMExceptionUnsupported {
		// checkSupported throws EIMExceptionUnsupported when the cap is absent, so the manipulator
		// is only returned for services that support conferences.
		getCaps().checkSupported(Cap.Conference);
		return conferences;
	}

	@Override
	public IEIMManipulatorEmailBox getManipulatorEmailBox() throws EIMExceptionUnsupported {
		// The capability check comes first because emailBox is null exactly when EmailBox is
		// unsupported.
		getCaps().checkSupported(Cap.EmailBox);
		return emailBox;
	}

	@Override
	public IEIMManipulatorPicture getManipulatorPicture() throws EIMExceptionUnsupported {
		return ownerModel.getPictureManipulator();
	}

	@Override
	public IContact getContact(int type, String nameUser) throws NullPointerException, IllegalArgumentException, EIMExceptionContainer {
		if (logClientCalls) {
			logCall("getContact type=" + type + ", username=" + nameUser);
		}

		// The start time is read only when the monitor is on; otherwise it stays 0 and is not
		// used.
		long start = monitor.isEnabled() ? System.currentTimeMillis() : 0l;
		ContactListType listType = ContactListType.fromValue(type);
		UidUser uid = factory.createUidUser(nameUser);

		IContact result = ownerModel.getContact(uid, listType);

		if (monitor.isEnabled()) {
			monitor.onCall(ident, "GetContactExt", nameUser, System.currentTimeMillis() - start);
		}

		return result;
	}

	@Override
	public final IContactList getContactList() {
		if (logClientCalls) {
			logCall("getContactList");
		}
		return ownerModel.getContactList(ContactListType.MAIN_TYPE);
	}

	@Override
	public IContactList getPermitList() {
		if (logClientCalls) {
			logCall("getPermitList");
		}
		return ownerModel.getContactList(ContactListType.PERMIT_TYPE);
	}

	@Override
	public IContactList getDenyList() {
		if (logClientCalls) {
			logCall("getDenyList");
		}
		return ownerModel.getContactList(ContactListType.DENY_TYPE);
	}

	@Override
	public boolean setPermitMode(int newValue) throws EIMExceptionNet, IllegalArgumentException, IllegalStateException {
		// The value is converted first and the capability checked second; an unsupported mode is
		// logged and gives false instead of an exception.
		PermitMode value = PermitMode.fromPermitValue(newValue);

		if (false == getCaps().isSupportedPermitMode(newValue)) {
			logInfo("Service does not support permit mode " + value);
			return false;
		}

		return ownerModel.setPermitMode(value);
	}

	@Override
	public int getPermitMode() {
		if (logClientCalls) {
			logCall("getPermitMode");
		}
		return ownerModel.getPermitMode().getPermitValue();
	}

	@Override
	public void addListener(IClientListener newValue) {
		listenerDispatcher.addListener(newValue);
	}

	@Override
	public void removeListener(IClientListener newValue) {
		listenerDispatcher.removeListener(newValue);
	}

	/**
	 * Shared cleanup for a failed connect: reports to the monitor and forces the owner back to
	 * OFFLINE, so a later connect passes its state check. A failure while resetting the state is
	 * only logged, so the caller still sees the original error.
	 */
	private final void handleFailure(Throwable t) {
		if (monitor.isEnabled()) {
			monitor.onConnectFail(ident, t);
		}

		try {
			ownerModel.setStatus(new EIMStatus(EIMState.OFFLINE));
		} catch (Throwable ex) {
			debugLog.traceErrWithError(LogModule.GLOBAL, ident + ": Error setting owner state to offline", ex);
		}
	}

	@Override
	public final boolean connect(IPropertiesConnection cinfo) throws NullPointerException, IllegalArgumentException, EIMExceptionNet {
		// Connect is accepted only from OFFLINE; any other state, including CONNECTING, returns
		// false without touching the service.
		EIMState curr = ownerModel.getState();

		if (curr != EIMState.OFFLINE) {
			logInfo("Cannot connect in state " + curr);
			return false;
		}

		String host = cinfo.getHostName();
		int port = cinfo.getPort();
		// The host must be non-empty and the port non-negative; a port of 0 passes this check.
		if (null == host || host.length() <= 0) {
			throw new IllegalArgumentException("host must not be null " + cinfo);
		} else if (port < 0) {
			throw new IllegalArgumentException("port must not be negative " + cinfo);
		}

		if (debugLog.canLogInfo(LogModule.API)) {
			debugLog.traceInfo(LogModule.API, ident + ": Connecting with: " + cinfo);
		}

		// initialize runs before the state changes. If it fails, the owner is still OFFLINE,
		// so only the monitor is told.
		try {
			ownerModel.initialize();
		} catch (RuntimeException e) {
			if (monitor.isEnabled()) {
				monitor.onConnectFail(ident, e);
			}
			throw e;
		}

		try {
			// CONNECTING is set before the service is asked to connect. On success the method
			// returns true with the owner still CONNECTING; handleDisconnect sets ONLINE when a
			// ConnectionStateEvent with state 1 arrives.
			ownerModel.setState(EIMState.CONNECTING);
			conferences.connect();
			service.connect(cinfo);

			if (monitor.isEnabled()) {
				monitor.onConnect(ident);
			}
		} catch (RuntimeException e) {
			handleFailure(e);
			throw e;
		} catch (Error e) {
			handleFailure(e);
			throw e;
		} catch (EIMExceptionNet e) {
			handleFailure(e);
			throw e;
		}

		return true;
	}

	@Override
	public PropertiesConnection getPropertiesConnectDefault() {
		if (logClientCalls) {
			logCall("getPropertiesConnectDefault");
		}

		return service.getPropertiesConnection();
	}

	@Override
	public final void disconnect() {
		// Returns quietly when the state already counts as disconnected, so a second call does
		// nothing.
		EIMState state = ownerModel.getState();

		if (state.isDisconnect()) {
			logInfo("Cannot disconnect in state: " + state);
			return;
		}

		// DISCONNECTING is set first; in this state sendEvent still passes ConferenceLeaveRequest
		// actions and drops all others.
		ownerModel.setState(EIMState.DISCONNECTING);

		// A conference failure is logged and does not stop the service disconnect below.
		try {
			conferences.disconnect();
		} catch (Exception e) {
			debugLog.traceErrWithError(LogModule.GLOBAL, ident + ": Could not disconnect conferences", e);
		}

		try {
			// This method does not set OFFLINE; handleDisconnect does that when the service
			// reports a ConnectionStateEvent with state 2.
			service.disconnect();
		} catch (EIMExceptionNet e) {
			debugLog.traceErrWithError(LogModule.GLOBAL, ident + ": Could not disconnect", e);
		}
	}

	@Override
	public final boolean setKeepAliveInterval(int interval) {
		return false;
	}

	@Override
	public final boolean isOnline() {
		if (logClientCalls) {
			logCall("isOnline");
		}

		return ownerModel.getState().isOnline();
	}

	/**
	 * Throws instead of returning false, unlike the state checks in connect and disconnect; the
	 * message names the current state and the identification.
	 */
	private void ensureOnline() throws IllegalStateException {
		if (false == ownerModel.getState().isOnline()) {
			throw new IllegalStateException("Owner is not online, but in state " + ownerModel.getState() + ": " + ident);
		}
	}

	@Override
	public final boolean sendMessage(IMessage newValue) throws NullPointerException, IllegalStateException, EIMException, EIMExceptionPermission {
		if (logClientCalls) {
			logCall("sendMessage " + newValue);
		}

		if (null == newValue) {
			throw new NullPointerException("message");
		}

		// The sender must be the owner. This check runs before the online check, so a wrong sender
		// fails even when offline.
		UidUser uidSender = factory.createUidUser(newValue.getSender());
		if (false == ownerModel.isOwner(uidSender)) {
			throw new IllegalArgumentException("Message sender can be only owner " + ownerModel.getCurrentUser() + ", not by " + newValue.getSender() + " [" + uidSender + ']');
		}

		ensureOnline();

		UidUser uidRecipient = factory.createUidUser(newValue.getRecipient());

		// Sending to the owner's own uid is rejected for every message type.
		if (true == ownerModel.isOwner(uidRecipient)) {
			throw new IllegalArgumentException("Message cannot be send to yourself: " + newValue);
		}

		Action event = null;
		int iType = newValue.getType();
		String text = newValue.getMessage();

		// authorization messages skip the permission check
		if (false == (iType == 5 || iType == 6 || iType == 7)) {
			// System messages also skip the check. The first argument of checkPermission differs
			// by path: 0 here, 1 for incoming messages, 2 for outgoing file transfers and 3 for
			// incoming file invitations.
			if (false == newValue.isSystem()) {
				contactActivity.checkPermission(0, uidRecipient);
			}
		}

		switch (iType) {
			case 1: {
				// Type 1 is refused here; handleIncomingMessage gives incoming messages type 1
				// when the service marks them offline.
				throw new IllegalArgumentException("Cannot send offline message " + newValue);
			}
			case 0:
			case 2: {
				// Types 0 and 2 need non-empty text. The text is wrapped as an html StatusMessage,
				// encoded by the codec and sent in a ContactRemoveEvent whose last flag is true
				// only for type 2.
				if (null != text && text.length() > 0) {
					com.zalrelix.eim.model.StatusMessage body = codec.encode(new com.zalrelix.eim.model.StatusMessage(text, "html"));
					event = new ContactRemoveEvent(body, uidRecipient, newValue.getTimeStamp(), 2 == iType);
				} else {
					throw new IllegalArgumentException("Invalid IM message text: " + text);
				}
				break;
			}
			case 5: {
				// Without Cap.Auth, type 5 is carried out locally by adding the recipient to the
				// permit list in the default group, and type 6 below by adding it to the deny
				// list; no event is sent then.
				if (service.getCaps().isSupported(Cap.Auth)) {
					event = new AuthMessage(1, uidRecipient, text);
				} else {
					ownerModel.getManipulator(ContactListType.PERMIT_TYPE).addContactToList(uidRecipient.getName(), null, factory.getDefaultUidGroup().getName());
				}
				break;
			}
			case 6: {
				if (service.getCaps().isSupported(Cap.Auth)) {
					event = new AuthMessage(2, uidRecipient, text);
				} else {
					ownerModel.getManipulator(ContactListType.DENY_TYPE).addContactToList(uidRecipient.getName(), null, factory.getDefaultUidGroup().getName());
				}
				break;
			}
			case 7: {
				// Type 7 has no local fallback, so it throws EIMExceptionUnsupported when
				// authorization is not supported.
				service.getCaps().checkSupported(Cap.Auth);
				event = new AuthMessage(3, uidRecipient, text);
				break;
			}
			case 10: {
				// Types 10, 11 and 12 become NotifyOutgoing codes 1, 2 and 3; handleNudge maps
				// incoming codes back the same way. Code 3 also needs Cap.Nudge.
				event = new NotifyOutgoing(1, uidRecipient, newValue.getTimeStamp());
				break;
			}
			case 11: {
				event = new NotifyOutgoing(2, uidRecipient, newValue.getTimeStamp());
				break;
			}
			case 12: {
				service.getCaps().checkSupported(Cap.Nudge);
				event = new NotifyOutgoing(3, uidRecipient, newValue.getTimeStamp());
				break;
			}
			case 20: {
				if (null != text && text.length() > 0) {
					// Type 20 is not sent as a message: it calls setStatus with main status 13 and
					// the text as the custom message, so the rules of setStatus, truncation
					// included, apply.
					setStatus(13, text);
				} else {
					throw new IllegalArgumentException("Custom away message is not allowed without text " + newValue);
				}
				break;
			}
			default: {
				throw new IllegalArgumentException("Message type is not supported : " + iType);
			}
		}

		// The event stays null for the local permit or deny path and for type 20, so nothing more
		// is sent; the method still returns true.
		if (null != event) {
			sendEvent(event);
		}

		return true;
	}

	@Override
	public final boolean isPlainTextMode() {
		if (logClientCalls) {
			logCall("isPlainTextMode");
		}

		return codec.isActive();
	}

	@Override
	public final boolean setPlainTextMode(boolean newValue) {
		return codec.setActive(newValue);
	}

	@Override
	public final boolean setStatus(int statusMain, String statusCustom) throws IllegalArgumentException, EIMExceptionNet {
		// The target state must not be intermediate; fromMainStatus decides what an unknown
		// integer becomes.
		EIMState statusNew = EIMState.fromMainStatus(statusMain);
		if (statusNew.isIntermediate()) {
			throw new IllegalArgumentException("Cannot presence state to intermediate: " + statusNew);
		}

		EIMState state = ownerModel.getState();

		// While the owner is in an intermediate state the call is refused with false; when the
		// owner is not online at all, IllegalStateException is thrown.
		if (true == state.isIntermediate()) {
			logInfo("Cannot change presence during intermediate state: " + state);
			return false;
		} else if (false == state.isOnline()) {
			throw new IllegalStateException("Owner is not online, but in state " + ownerModel.getState() + ": " + ident);
		}

		// Asking for OFFLINE is turned into disconnect() and returns true at once.
		if (statusNew == EIMState.OFFLINE) {
			logInfo("Disconnect via setStatus(OFFLINE)");
			disconnect();
			return true;
		} else if (statusMain == 1 && false == state.isOnline()) {
			debugLog.traceErr(LogModule.GLOBAL, ident + ": Cannot connect via setStatus(ONLINE). Use connect() instead.");
			return false;
		}

		// A negative maximum means no limit. Example: with a maximum of 10, a 15-character custom
		// message keeps its first 10 characters.
		int max = getCaps().getLengthStatusMax();
		String message = statusCustom;
		if (null != statusCustom && max > -1 && statusCustom.length() > max) {
			message = statusCustom.substring(0, max);
		}

		// A null custom message gives a status without text; otherwise the text is wrapped as
		// plain and encoded by the codec as a system message.
		com.zalrelix.eim.model.StatusMessage text = (null == message) ? null : codec.encodeSystem(0, new com.zalrelix.eim.model.StatusMessage(message, plainFormat));
		EIMStatus status = new EIMStatus(statusNew, text);

		try {
			sendEvent(new StatusChangeEvent(status));
			return true;
		} catch (Throwable e) {
			if (e instanceof EIMExceptionNet) {
				throw (EIMExceptionNet) e;
			} else if (e instanceof IllegalArgumentException) {
				throw (IllegalArgumentException) e;
			}

			logError("Status is not changed", e);
			return false;
		}
	}

	@Override
	public final String getCustomAwayMessage() {
		if (logClientCalls) {
			logCall("getCustomAwayMessage");
		}
		// Null when the current owner status carries no message.
		com.zalrelix.eim.model.StatusMessage message = ownerModel.getStatus().getMessage();
		return message == null ? null : message.getText();
	}

	@Override
	public IEIMPictureData getPictureData(boolean downloadIfEmpty) throws EIMExceptionNet {
		if (logClientCalls) {
			logCall("getPictureData toRequestIfNotExist=" + downloadIfEmpty);
		}

		// downloadIfEmpty is passed through to the picture manipulator together with the owner's
		// uid.
		return ownerModel.getPictureManipulator().loadPicture(ownerModel.getCurrentUser(), downloadIfEmpty);
	}

	@Override
	public boolean isValidPictureChecksum(String checksum) throws EIMExceptionNet {
		if (logClientCalls) {
			logCall("isValidPictureChecksum " + checksum);
		}

		return ownerModel.getPictureManipulator().checkPicture(ownerModel.getCurrentUser(), checksum);
	}

	@Override
	public boolean setAvatar(Icon icon) throws EIMExceptionNet {
		if (logClientCalls) {
			logCall("setAvatar icon=" + icon);
		}

		// A null icon clears the owner picture and any other icon sets it. Network errors reach
		// the caller; every other failure is logged and gives false.
		try {
			if (null == icon) {
				ownerModel.getPictureManipulator().clearPictureOwner();
			} else {
				ownerModel.getPictureManipulator().setPictureOwner(icon);
			}
			return true;
		} catch (EIMExceptionNet e) {
			throw e;
		} catch (IOException e) {
			debugLog.traceErrWithError(LogModule.PICT, ident + ": Error setting owner avatar", e);
		} catch (Throwable e) {
			debugLog.traceErrWithError(LogModule.PICT, ident + ": Error setting owner avatar", e);
		}

		return false;
	}

	@Override
	public IEIMCaps getCaps() {
		if (logClientCalls) {
			logCall("getCaps");
		}

		return service.getCaps();
	}

	@Override
	public void addFileTransferInvitationListener(IFileTransferInvitationListener listener) {
		// Without Cap.FTMain, adding or removing a listener is silently ignored, whereas
		// createFileTransferOutgoing throws.
		if (getCaps().isSupported(Cap.FTMain)) {
			fileTransfers.addListener(listener);
		}
	}

	@Override
	public void removeFileTransferInvitationListener(IFileTransferInvitationListener listener) {
		if (getCaps().isSupported(Cap.FTMain)) {
			fileTransfers.removeListener(listener);
		}
	}

	@Override
	public IFileTransferOutgoing createFileTransferOutgoing(String nameUser, String[] paths) throws IllegalStateException {
		if (false == getCaps().isSupported(Cap.FTMain)) {
			throw new IllegalStateException("FileTransfer is not supported " + this);
		}
		UidUser uid = factory.createUidUser(nameUser);
		// Checks run in this order: capability, permission with code 2, membership in the main
		// list, then the owner check; the first failure throws.
		contactActivity.checkPermission(2, uid);

		if (false == ownerModel.isUserInGroup(uid, ContactListType.MAIN_TYPE)) {
			throw new IllegalArgumentException("User does not exist: " + nameUser);
		} else if (true == ownerModel.isOwner(uid)) {
			throw new IllegalArgumentException("File(s) cannot be sent to yourself: " + nameUser);
		}

		return fileTransfers.createOutgoing(uid, paths);
	}

	@Override
	public String getProperty(String key) throws NullPointerException {
		if (logClientCalls) {
			logCall("getProperty ke=" + key);
		}

		// The stored value is cast to String, so a non-string value under the key fails with
		// ClassCastException.
		return (String) ownerModel.getProperty(key);
	}

	@Override
	public Map<String, String> getProperties() {
		if (logClientCalls) {
			logCall("getProperties");
		}

		// Details are requested on the first read; a failed request is logged and the current
		// details are returned anyway, whether loaded or not.
		if (false == ownerModel.isDetailsLoaded()) {
			try {
				requestProperties();
			} catch (EIMExceptionNet e) {
				debugLog.traceErrWithError(LogModule.GLOBAL, ident + ": Error requesting owner properties", e);
			}
		}

		return ownerModel.getDetails().getListPropPublic();
	}

	@Override
	public void requestProperties() throws EIMExceptionNet {
		ownerModel.requestDetails();
	}

	@Override
	public boolean changePropertiesOwner(Map<String, String> newValue, int visibility) throws NullPointerException, EIMExceptionNet, InvalidDetailException {
		if (null == newValue) {
			throw new NullPointerException("props");
		}

		// Order matters: null check, visibility check, online check, clamping, then validation of
		// the clamped values, so a value that is only too long is cut rather than rejected.
		EIMDetailsUser.validateOperation(visibility);

		ensureOnline();

		newValue = clampDetails(newValue);
		validateDetails(newValue);

		EIMDetailsUser oldOwner = ownerModel.getDetails();

		// checkDetailsChange compares the new values with the current owner details for this
		// visibility (last argument 2 here, 8 in changePropertiesUser); only a public change is
		// sent, otherwise false is returned.
		if (EIMDetailsUser.isChangedPublic(oldOwner.checkDetailsChange(newValue, visibility, getCaps(), 2))) {
			EIMDetailsUser newOwner = new EIMDetailsUser(newValue, getCaps());

			// For visibility 1 the new record also takes over the private details of the old owner
			// record.
			if (visibility == 1) {
				newOwner.mergeDetailsPrivate(oldOwner);
			}

			// The event carries both the new and the old owner details.
			Action event = new SetOwnerDetailsMessage(newOwner, oldOwner, visibility);
			sendEvent(event);
			return true;
		} else {
			logInfo("Cannot change owner properties - they are the same:\n\t" + newValue + "\nOld:\n\t" + oldOwner);
			return false;
		}
	}

	/**
	 * Copy-on-write truncation: the input map is copied only when the first over-long value is
	 * found, so the caller's map is never changed and is returned as is when nothing is cut. A
	 * maximum of -1 or less disables clamping. Example: with a maximum of 5, {a="abcdefgh",
	 * b="xy"} returns a new map {a="abcde", b="xy"}.
	 */
	private Map<String, String> clampDetails(Map<String, String> newValue) {
		int max = getCaps().getLengthDetailMax();
		if (max <= -1) {
			return newValue;
		}

		Map<String, String> filtered = null;

		// clamp detail to maximum
		for (Map.Entry<String, String> entry : newValue.entrySet()) {
			String value = entry.getValue();
			if (null != value && value.length() > max) {
				if (null == filtered) {
					filtered = new HashMap<String, String>(newValue);
				}
				filtered.put(entry.getKey(), value.substring(0, max));
			}
		}

		return null != filtered ? filtered : newValue;
	}

	@Override
	public boolean changePropertiesUser(String nameUser, Map<String, String> newValue, int visibility) throws NullPointerException, EIMExceptionNet, InvalidDetailException {
		if (null == newValue) {
			throw new NullPointerException("props");
		} else if (null == nameUser) {
			throw new NullPointerException("nameUser");
		}

		// Unlike the owner variant, values are validated as given, without clamping.
		EIMDetailsUser.validateOperation(visibility);

		ensureOnline();
		validateDetails(newValue);

		UidUser uid = factory.createUidUser(nameUser);
		EIMDetailsUser oldUser;
		EIMDetailsUser newUser;
		try {
			// A failed lookup of the user's details is logged and reported as false rather than
			// thrown.
			oldUser = ownerModel.getUserDetails(uid);
		} catch (EIMExceptionContainer e) {
			debugLog.traceErrWithError(LogModule.GLOBAL, ident + ": Error getting user details for " + uid, e);
			return false;
		}

		if (EIMDetailsUser.isChangedPublic(oldUser.checkDetailsChange(newValue, visibility, getCaps(), 8))) {
			newUser = new EIMDetailsUser(newValue, getCaps());

			if (visibility == 1) {
				newUser.mergeDetailsPrivate(oldUser);
			}
		} else {
			logInfo("Cannot change properties for user " + nameUser + " - they are the same: " + newValue);
			return false;
		}

		Set groups;
		try {
			// With Cap.SingleListManipulation no group set is sent (null); otherwise the user's
			// current groups go along in the event.
			groups = getCaps().isSupported(Cap.SingleListManipulation) ? null : ownerModel.getGroupsOfUser(uid);
		} catch (EIMExceptionContainer e) {
			debugLog.traceErrWithError(LogModule.GLOBAL, ident + ": Error getting groups for " + uid, e);
			return false;
		}

		sendEvent(new UserDetailsMessage(uid, newUser, oldUser, visibility, groups));
		return true;
	}

	/**
	 * Stops at the first entry whose non-null value the service caps reject, throwing
	 * InvalidDetailException with that key and value; null values are not checked.
	 */
	private void validateDetails(Map<String, String> details) throws InvalidDetailException {
		for (Map.Entry<String, String> entry : details.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (null != value && false == getCaps().isValidDetail(key, value)) {
				throw new InvalidDetailException(key, value);
			}
		}
	}

	/**
	 * Package-private access to the codec shared with other model classes.
	 */
	ContactDataSource getCodec() {
		if (logClientCalls) {
			logCall("getCodecMessage");
		}
		return codec;
	}

	/**
	 * Single exit for outgoing actions. An action reaches the service only when the owner is
	 * online, or during DISCONNECTING when it is a ConferenceLeaveRequest; otherwise it is logged
	 * as an error and dropped, and callers see no exception. The monitor records the action in a
	 * finally block, so it is counted even when the service throws.
	 */
	private void sendEvent(Action action) throws EIMExceptionNet {
		EIMState state = ownerModel.getState();
		if (true == state.isOnline() || (state == EIMState.DISCONNECTING && action instanceof ConferenceLeaveRequest)) {
			if (logEvent) {
				debugLog.traceInfo(LogModule.GLOBAL, ident + ": Request send event: " + action);
			}

			try {
				service.onEvent(action);
			} finally {
				if (monitor.isEnabled()) {
					monitor.onEventOut(ident, action);
				}
			}
		} else {
			debugLog.traceErr(LogModule.GLOBAL, ident + ": Cannot send event to the service on not online state: " + ownerModel.getState());
		}
	}

	/**
	 * Unpacks a CompositeEvent one level and handles its parts in order; null parts are logged and
	 * skipped. A composite nested inside one reaches handleEvent, which throws
	 * IllegalArgumentException for it.
	 */
	private void dispatchEvent(BaseEvent event) {
		if (event instanceof CompositeEvent) {
			final Enumeration<BaseEvent> events = ((CompositeEvent) event).getEvents();

			while (events.hasMoreElements()) {
				BaseEvent one = events.nextElement();
				if (null != one) {
					handleEvent(one);
				} else {
					logInfo("Null element event in composite event: " + event);
				}
			}
		} else {
			handleEvent(event);
		}
	}

	/**
	 * Routes one event by its runtime type; the first matching branch wins.
	 */
	private void handleEvent(final BaseEvent event) {
		try {
			if (event instanceof CompositeEvent) {
				throw new IllegalArgumentException("Use onReceiveEvent instead");
			}

			if (logEvent) {
				debugLog.traceInfo(LogModule.GLOBAL, ident + ": Received event: " + event);
			}

			// Admin and connection-state events pass even when the owner is not online, which lets
			// the connection-state event that sets ONLINE be handled during CONNECTING; all other
			// events are dropped while not online.
			boolean bAdmin = event instanceof AdminMessageEvent || event instanceof ConnectionStateEvent;

			EIMState state = ownerModel.getState();

			if (false == bAdmin && false == state.isOnline()) {
				// During DISCONNECTING the drop is logged only if GLOBAL logging is enabled; in
				// other states it is always logged.
				if (state != EIMState.DISCONNECTING || debugLog.canLog(LogModule.GLOBAL)) {
					logInfo("Cannot handle event on state " + state + ": " + event);
				}

			} else if (event instanceof ConnectionStateEvent) {
				handleDisconnect((ConnectionStateEvent) event);
			} else if (event instanceof IncomingMessageEvent) {
				handleIncomingMessage((IncomingMessageEvent) event);
			} else if (event instanceof StatusUpdateEvent) {
				handleStatusUpdate((StatusUpdateEvent) event);
			} else if (event instanceof DetailsEvent) {
				handleServiceNotify((DetailsEvent) event);
			} else if (event instanceof StatusMessage) {
				handleContactStatus((StatusMessage) event);
			} else if (event instanceof DetailsMessage) {
				handleContactUpdate((DetailsMessage) event);
			} else if (event instanceof NotifyIncoming) {
				handleNudge((NotifyIncoming) event);
			} else if (event instanceof AdminMessageEvent) {
				handleAdminMessage((AdminMessageEvent) event);
			} else if (event instanceof AuthorizationEvent) {
				handleAuthorization((AuthorizationEvent) event);
			} else if (event instanceof PictureMessage) {
				handleAuthRequest((PictureMessage) event);
			} else if (event instanceof PictureChecksumMessage) {
				handleContactRemoval((PictureChecksumMessage) event);
			} else if (event instanceof Command) {
				handleOwnerChange((Command) event);
			} else if (event instanceof FileSendRequest) {
				handleFileInvitation((FileSendRequest) event);
			} else if (event instanceof Conference) {
				handleConferenceEvent((Conference) event);
			} else if (event instanceof EmailEvent) {
				handleEmailEvent((EmailEvent) event);
			} else {
				logInfo("Unknown event " + event);
			}
		} finally {
			// The monitor counts every event, including dropped ones and ones whose handler
			// throws.
			if (monitor.isEnabled()) {
				monitor.onEventIn(ident, event);
			}
		}
	}

	/**
	 * State 1 sets the owner ONLINE and then calls ownerModel.release(); state 2 tears the session
	 * down; any other state is ignored.
	 */
	private void handleDisconnect(ConnectionStateEvent event) {
		switch (event.getState()) {
			case 1: {
				ownerModel.setStatus(new EIMStatus(EIMState.ONLINE));
				ownerModel.release();
				break;
			}
			case 2: {
				// A disconnected event while already OFFLINE is ignored, so connectionLost is not
				// sent a second time.
				if (EIMState.OFFLINE == ownerModel.getState()) {
					logInfo("Received disconnected event while offline " + event);
					break;
				}

				ReasonClose reasonClose = event.getCloseReason();
				Reason msg = event.getMessageReason();

				// ON_PURPOSE closes are not logged; UNKNOWN and LOGIN_ERR_UNKNOWN, or any reason
				// when event tracing is on, are logged with the exception, and the rest as info.
				if (reasonClose != ReasonClose.ON_PURPOSE) {
					Throwable e = event.getException();
					if (logEvent || reasonClose == ReasonClose.UNKNOWN || reasonClose == ReasonClose.LOGIN_ERR_UNKNOWN) {
						logError("Received disconnected event with reason: '" + reasonClose + "' [" + reasonClose.name() + ']', e);
					} else {
						logInfo("Received disconnected event with reason: '" + reasonClose + "' [" + reasonClose.name() + "]" + (null != e ? ":\n\t" + e : ""));
					}
				}

				if (monitor.isEnabled()) {
					monitor.onDisconnect(ident, reasonClose);
				}

				// A reason message, when present, reaches listeners as a system message before the
				// state change; a failure here is logged so the disconnect still completes.
				if (null != msg) {
					try {
						IMessage adminMessage = new EIMMessage(false, factory.createSystemUser(), getName(), msg.toString(), EIMManagerDate.getInstance().getNow(), msg);
						listenerDispatcher.notifyMessage(adminMessage);
					} catch (Throwable e) {
						debugLog.traceErrWithError(LogModule.GLOBAL, ident + ": Error sending admin message", e);
					}
				}
				// The owner goes OFFLINE before connectionLost is sent, so listeners already see
				// the offline state.
				ownerModel.setStatus(new EIMStatus(EIMState.OFFLINE));
				listenerDispatcher.notifyConnectionLost(reasonClose);
				break;
			}
			default: {
				break;
			}
		}
	}

	private void handleIncomingMessage(IncomingMessageEvent event) {
		UidUser uidSender = event.getFrom();

		// Messages whose sender is the owner's own uid are ignored.
		if (ownerModel.isOwner(uidSender)) {
			return;
		}

		if (false == event.isSystem()) {
			// Non-system messages go through the permission check with code 1 before any listener
			// sees them.
			contactActivity.checkPermission(1, uidSender);
		}

		// The text is decoded by the codec, the sender is resolved to a known uid where possible,
		// and the offline flag selects message type 1 instead of 0; the timestamp comes from the
		// message text object.
		String message = codec.updateMessage(event.getMessageText()).getText();
		UidUser sender = resolveUser(uidSender);
		EIMMessage msg = new EIMMessage(event.isOffline() ? 1 : 0, sender.getName(), ownerModel.getCurrentUser().getName(), message, event.getMessageText()
				.getTimestamp(), event.isSystem());
		listenerDispatcher.notifyMessage(msg);
	}

	/**
	 * Returns the given uid unchanged when resolveUid throws EIMExceptionContainer, so a failed
	 * lookup does not stop the notification.
	 */
	private UidUser resolveUser(UidUser uid) {
		try {
			return ownerModel.resolveUid(uid);
		} catch (EIMExceptionContainer e) {
			return uid;
		}
	}

	private void handleStatusUpdate(StatusUpdateEvent event) {
		EIMStatus status = event.getStatus();
		// An online state from the service is ignored while the owner counts as disconnected, so a
		// late status update does not mark a disconnected owner as online.
		if (status.isValidState() && ownerModel.getState().isDisconnect() && status.getStateInt().isOnline()) {
			logInfo("Service trying to set online state while not connected");
			return;
		}
		// The status message is converted by the codec and put back with the same state and valid
		// members before the owner status is replaced.
		com.zalrelix.eim.model.StatusMessage text = codec.setMessageAt(0, status.getMessage());
		status.setState(status.getStateInt(), text, status.getValidMembers());
		ownerModel.setStatus(status);
	}

	private void handleServiceNotify(DetailsEvent event) {
		ownerModel.updateOwnerDetails(event.getDetails(), event.getOperation(), event.isSetFlag());
	}

	private void handleContactStatus(StatusMessage event) {
		// Status events about the owner's own uid are ignored here.
		if (ownerModel.isOwner(event.getUser())) {
			return;
		}
		EIMStatus status = event.getStatus();
		// Same message conversion as for the owner status, applied to the contact's status before
		// the whole event goes to the owner model.
		com.zalrelix.eim.model.StatusMessage text = codec.setMessageAt(0, status.getMessage());
		status.setState(status.getStateInt(), text, status.getValidMembers());
		ownerModel.handleContactStatus(event);
	}

	private void handleContactUpdate(DetailsMessage event) {
		// Detail updates about the owner's own uid are ignored here.
		if (ownerModel.isOwner(event.getUser())) {
			return;
		}

		ownerModel.handleDetailsUpdate(event);
	}

	private void handleNudge(NotifyIncoming event) {
		UidUser sender = event.getFrom();
		if (ownerModel.isOwner(sender)) {
			return;
		}

		int nType;
		// Maps notification codes 1, 2 and 3 to message types 10, 11 and 12, the reverse of
		// sendMessage; code 3 is dropped when Cap.Nudge is missing, and unknown codes are logged
		// and dropped.
		if (1 == event.getType()) {
			nType = 10;
		} else if (2 == event.getType()) {
			nType = 11;
		} else if (3 == event.getType()) {
			nType = 12;

			if (false == getCaps().isSupported(IEIMCaps.Cap.Nudge)) {
				logInfo("Nudge is not supported");
				return;
			}
		} else {
			logInfo("Invalid notification type: " + event.getType());
			return;
		}
		UidUser usr = resolveUser(sender);

		// The message carries no text, only its type, the resolved sender, the owner name and the
		// event's timestamp.
		EIMMessage msg = new EIMMessage(nType, usr.getName(), ownerModel.getCurrentUser().getName(), null, event.getTimestamp());
		listenerDispatcher.notifyMessage(msg);
	}

	private void handleAuthRequest(PictureMessage event) {
		// Skips events about the owner's uid unless the event itself is flagged as an owner event;
		// the checksum handler below uses the same rule.
		if (false == event.isOwner() && ownerModel.isOwner(event.getUser())) {
			return;
		}

		ownerModel.handlePictureMessage(event);
	}

	private void handleContactRemoval(PictureChecksumMessage event) {
		if (false == event.isOwner() && ownerModel.isOwner(event.getUser())) {
			return;
		}

		ownerModel.handlePictureChecksum(event);
	}

	private void handleOwnerChange(Command event) {
		ownerModel.handleEvent(event);
	}

	private void handleFileInvitation(FileSendRequest event) {
		// Invitations from the owner are ignored, and without Cap.FTMain the invitation is logged
		// and dropped.
		if (ownerModel.isOwner(event.getUser())) {
			return;
		}

		if (false == getCaps().isSupported(Cap.FTMain)) {
			debugLog.traceErr(LogModule.FT, ident + ": Service reports that FT is not supported");
			return;
		}

		UidUser uidSender = resolveUser(event.getUser());

		// Identity comparison: the event is rebuilt only when resolveUser returned a different
		// object. Count, size, files and the service session are carried over.
		if (uidSender != event.getUser()) {
			event = new FileSendRequest(uidSender, event.getCount(), event.getSize(), event.getFiles(), event.getSession());
		}

		// Permission code 3 is checked against the resolved uid, after the event may have been
		// rebuilt.
		contactActivity.checkPermission(3, uidSender);

		fileTransfers.handleInvitation(event);
	}

	/**
	 * Maps service codes 1, 2 and 3 to message types 5, 6 and 7, matching the AuthMessage codes
	 * that sendMessage uses for those types; other codes leave nType at -1 and are only logged.
	 */
	private void handleAuthorization(AuthorizationEvent event) {
		int nType = -1;
		switch (event.getType()) {
			case 1:
				nType = 5;
				break;
			case 2:
				nType = 6;
				break;
			case 3:
				nType = 7;
				break;
			default:
				break;
		}

		if (nType > 0) {
			UidUser sender = resolveUser(event.getUser());
			// The time comes from the local clock at delivery, not from the event.
			EIMMessage msg = new EIMMessage(nType, sender.getName(), ownerModel.getCurrentUser().getName(), event.getMessage(), EIMManagerDate.getInstance().getNow());
			listenerDispatcher.notifyMessage(msg);
		} else {
			logInfo("Invalid authorization event type" + event.getType());
		}
	}

	private void handleConferenceEvent(Conference event) {
		// Conference events are dropped with an error log when the service caps do not include
		// Cap.Conference.
		if (false == getCaps().isSupported(Cap.Conference)) {
			debugLog.traceErr(LogModule.CONF, ident + ": Service reports that not support Conference");
			return;
		}

		conferences.receiveEvent(event);
	}

	private void handleEmailEvent(EmailEvent event) {
		// emailBox is null when Cap.EmailBox is missing; the exception then leaves handleEvent
		// after the monitor call in its finally block.
		if (null == emailBox) {
			throw new IllegalArgumentException("Service does not support mailbox: " + this);
		}
		emailBox.dispatchEvent(event);
	}

	private void handleAdminMessage(AdminMessageEvent event) {
		// Every admin message is logged first; whether its code equals 98 is passed to EIMMessage
		// as the first argument, and delivery asks the notifier to log each admin delivery.
		logError(event.getText(), event.getError());
		try {
			IMessage adminMessage = new EIMMessage(event.getCode() == 98, factory.createSystemUser(), getName(), event.getText(), EIMManagerDate.getInstance().getNow(), event.getReason());
			listenerDispatcher.notifyMessageAdmin(adminMessage, true);
		} catch (Throwable e) {
			debugLog.traceErrWithError(LogModule.GLOBAL, ident + ": Error sending admin message", e);
		}
	}

	@Override
	public void sendPictureAttributes(UidUser uid, EIMPictureAttributes pad) throws EIMExceptionNet, EIMExceptionContainer, EIMExceptionUnsupported {
		// The online test uses the owner state for the owner and the contact's state otherwise;
		// when that party is offline the service must support Cap.OfflinePicture.
		boolean bIsOwner = ownerModel.isOwner(uid);
		boolean bOnline = bIsOwner ? ownerModel.getState().isOnline() : ownerModel.getUserState(uid).isOnline();

		if (false == bOnline && false == service.getCaps().isSupported(Cap.OfflinePicture)) {
			throw new EIMExceptionUnsupported(Cap.OfflinePicture, "for user " + uid);
		}

		AvatarEvent event = new AvatarEvent(bIsOwner, uid, pad);
		// sendEvent still drops the event if the owner itself is not online.
		sendEvent(event);
	}

	@Override
	public void sendPictureData(EIMPictureData data) throws EIMExceptionNet {
		PictureSetMessage event = new PictureSetMessage(data);
		sendEvent(event);
	}

	@Override
	public void requestPictureReset() throws EIMExceptionNet {
		// A PictureSetMessage without data is the reset request, as opposed to the data-carrying
		// one in sendPictureData.
		PictureSetMessage event = new PictureSetMessage();
		sendEvent(event);
	}

	// //////////////////////////// Logging methods /////////////////////////////

	private void logInfo(String text) {
		// Writes at warning level, prefixed with the identification.
		debugLog.traceWarn(LogModule.GLOBAL, ident + ": " + text);
	}

	private void logError(String text, Throwable t) {
		// Also written at warning level, together with the throwable.
		debugLog.traceWarnWithError(LogModule.GLOBAL, ident + ": " + text, t);
	}

	private void logCall(String text) {
		// Checks the flag itself, so a call made outside a guard still logs nothing when the flag
		// is off.
		if (logClientCalls) {
			debugLog.traceInfo(LogModule.API, ident + ": Calling " + text);
		}
	}

	/**
	 * Sink handed to OwnerModel; it forwards contact-list changes to listeners only for the main
	 * list, so permit and deny list changes never reach IClientListener from here.
	 */
	private class ContactChangeForwarder implements ContactListManager.ContactListSink {
		@Override
		public void onOwnerChanged(int subCategory) {
			// Owner changes are forwarded for every list, unlike the contact and group callbacks
			// below.
			listenerDispatcher.notifyOwnerChange(subCategory);
		}

		@Override
		public void onContactRemoved(ContactListType type, IContact contact) {
			// forward only on main list
			if (type.isMain()) {
				listenerDispatcher.notifyRemovedContact(contact);
			}
		}

		@Override
		public void onContactAdded(ContactListType type, IContact contact) {
			forwardContact(type, contact);
		}

		@Override
		public void onContactChanged(ContactListType type, IContact contact) {
			forwardContact(type, contact);
		}

		@Override
		public void onGroupAdded(ContactListType type, IGroup group) {
			// Group changes are reported with code 10 for added, 11 for removed and 12 for
			// changed.
			forwardGroup(type, 10, group);
		}

		@Override
		public void onGroupRemoved(ContactListType type, IGroup group) {
			forwardGroup(type, 11, group);
		}

		@Override
		public void onGroupChanged(ContactListType type, IGroup group) {
			forwardGroup(type, 12, group);
		}

		private void forwardContact(ContactListType type, IContact contact) {
			// forward only main list
			if (type.isMain()) {
				listenerDispatcher.notifyIncomingContact(contact);
			}
		}

		private void forwardGroup(ContactListType type, final int listType, IGroup group) {
			// forward only main list
			if (type.isMain()) {
				listenerDispatcher.notifyGroupChange(listType, group);
			}
		}
	}

	/**
	 * Listener registry that holds the client so each callback names it as the source; each notify
	 * method wraps one listener call in a Notifier run by notifyListeners.
	 */
	private static final class ListenerNotifier extends ListenerRegistry<IClientListener> {
		private final ClientImpl client;

		private ListenerNotifier(ClientImpl client) {
			super();
			this.client = client;
		}

		/**
		 * Only writes a trace line; the caller makes the actual callback.
		 */
		private void notifyListener(String text, IClientListener listener) {
			if (logClientListener) {
				debugLog.traceInfo(LogModule.API, client.ident + ": Notify " + DbgEx.toString(listener, 1) + ": " + text);
			}
		}

		public void notifyMessage(final IMessage message) {
			notifyMessageAdmin(message, false);
		}

		/**
		 * EIMMessage.isMessageAdmin decides per message whether a listener gets adminMessage or
		 * incomingMessage; bLog adds a warning for each delivered admin message.
		 */
		public void notifyMessageAdmin(final IMessage message, final boolean bLog) {
			notifyListeners(new Notifier<IClientListener>() {

				@Override
				public void deliver(IClientListener listener) {
					if (EIMMessage.isMessageAdmin(message)) {
						if (bLog) {
							debugLog.traceWarn(LogModule.API, client.ident + ": Notify adminMessage: " + message);
						}
						listener.adminMessage(client, message);
					} else {
						if (logClientListener) {
							notifyListener("incomingMessage: " + message, listener);
						}
						listener.incomingMessage(client, message);
					}
				}

			});
		}

		/**
		 * Called by handleDisconnect after the owner has been set OFFLINE.
		 */
		public void notifyConnectionLost(final IClientListener.ReasonClose reason) {

			notifyListeners(new Notifier<IClientListener>() {
				@Override
				public void deliver(IClientListener listener) {
					if (logClientListener) {
						notifyListener("connectionLost: " + reason, listener);
					}
					listener.connectionLost(client, reason);
				}
			});
		}

		public void notifyIncomingContact(final IContact contact) {
			notifyListeners(new Notifier<IClientListener>() {
				@Override
				public void deliver(IClientListener listener) {
					if (logClientListener) {
						notifyListener("incomingContact: " + contact, listener);
					}
					listener.incomingContact(client, contact);
				}
			});
		}

		public void notifyRemovedContact(final IContact contact) {
			notifyListeners(new Notifier<IClientListener>() {

				@Override
				public void deliver(IClientListener listener) {
					if (logClientListener) {
						notifyListener("removedContact: " + contact, listener);
					}
					listener.removedContact(client, contact);
				}
			});
		}

		/**
		 * type is the group change code chosen by the forwarder, 10, 11 or 12.
		 */
		public void notifyGroupChange(final int type, final IGroup group) {
			notifyListeners(new Notifier<IClientListener>() {
				@Override
				public void deliver(IClientListener listener) {
					if (logClientListener) {
						notifyListener("group type=" + type + ", group=" + group, listener);
					}
					listener.incomingGroupNotification(client, type, group);
				}
			});
		}

		/**
		 * type is the subcategory passed on unchanged from the owner model's change callback.
		 */
		public void notifyOwnerChange(final int type) {
			notifyListeners(new Notifier<IClientListener>() {
				@Override
				public void deliver(IClientListener listener) {
					if (logClientListener) {
						notifyListener("owner type=" + type, listener);
					}
					listener.incomingOwnerNotification(client, type);
				}
			});
		}
	}
}
