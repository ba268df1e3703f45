/*
 * Turns callbacks from the MSN connection layer into application events and passes them to a
 * ServiceContext, either the one given at construction or the one stored as user data on the
 * listener, session status or transfer session. Session and invitation callbacks become
 * NotifyIncoming notices, incoming messages or conference events. Contact-list, status and detail
 * callbacks become list, status and details events. Transfer and mail callbacks become file-send
 * and email events. Two mutable fields carry failure data from onFailed to the next onProgress,
 * which folds them into a ConnectionStateEvent and resets them; onConnecting also resets them, so
 * each connection attempt starts from the no-error value 1.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.email.EIMEmailInfo;
import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.PermitMode;
import com.zalrelix.eim.model.StyledMessage;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidTaskIdentify;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceAttributes;
import com.zalrelix.eim.model.conference.ConferenceConnect;
import com.zalrelix.eim.model.conference.ConferenceDisconnectEvent;
import com.zalrelix.eim.model.conference.ConferenceMessageEvent;
import com.zalrelix.eim.model.conference.ConferenceStatus;
import com.zalrelix.eim.model.event.AdminMessageEvent;
import com.zalrelix.eim.model.event.AuthorizationEvent;
import com.zalrelix.eim.model.event.BaseEvent;
import com.zalrelix.eim.model.event.ConnectionStateEvent;
import com.zalrelix.eim.model.event.ContactInfoEvent;
import com.zalrelix.eim.model.event.DetailsEvent;
import com.zalrelix.eim.model.event.DetailsMessage;
import com.zalrelix.eim.model.event.EmailEvent;
import com.zalrelix.eim.model.event.FileSendRequest;
import com.zalrelix.eim.model.event.GroupCreatedEvent;
import com.zalrelix.eim.model.event.GroupRemovedEvent;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.IncomingMessageEvent;
import com.zalrelix.eim.model.event.ListMessage;
import com.zalrelix.eim.model.event.NotifyIncoming;
import com.zalrelix.eim.model.event.PermissionChangeEvent;
import com.zalrelix.eim.model.event.PictureChecksumMessage;
import com.zalrelix.eim.model.event.StatusMessage;
import com.zalrelix.eim.model.event.StatusUpdateEvent;
import com.zalrelix.eim.model.event.UserAddedMessage;
import com.zalrelix.eim.service.msn.data.FileTransferRequest;
import com.zalrelix.eim.service.messenger.Transfer;
import com.zalrelix.eim.service.msn.exception.DisconnectException;
import com.zalrelix.eim.service.msn.exception.MessageException;
import com.zalrelix.eim.service.msn.exception.NetworkException;
import com.zalrelix.eim.service.msn.exception.PendingException;
import com.zalrelix.eim.service.msn.exception.QueryUpdateException;
import com.zalrelix.eim.service.msn.exception.ServiceError;
import com.zalrelix.eim.service.msn.listener.ConnectionListenerBase;
import com.zalrelix.eim.service.msn.notification.ActiveMailNotification;
import com.zalrelix.eim.service.msn.notification.InitialEmailNotification;
import com.zalrelix.eim.service.messenger.notification.InviteAcceptedNotification;
import com.zalrelix.eim.service.msn.notification.ProfileNotification;
import com.zalrelix.eim.service.messenger.notification.SessionClosedNotification;
import com.zalrelix.eim.service.messenger.notification.SessionErrorNotification;
import com.zalrelix.eim.service.messenger.notification.SessionInvitedNotification;
import com.zalrelix.eim.service.messenger.notification.SessionOpenedNotification;
import com.zalrelix.eim.service.messenger.notification.session.SessionStateNotification;
import com.zalrelix.eim.model.event.Command;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.protocol.command.EIMCommandError;
import com.zalrelix.eim.service.command.StatusFlagCheckCommand;
import com.zalrelix.eim.service.msn.protocol.message.DisplayNameCommand;
import com.zalrelix.eim.service.msn.protocol.message.MsnMessage;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.concurrent.TaskExecutor;
import com.zalrelix.eim.util.text.EIMHtmlUtil;
import com.zalrelix.eim.util.xml.XmlUtils;

import java.awt.Color;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.text.AttributeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * One instance keeps error state in fields that every callback shares, so its failure reporting
 * covers a single stream of connection callbacks.
 */
public class MsnEventHandler extends ConnectionListenerBase {
	/**
	 * Several callbacks have a Session parameter also named session, so inside them this field
	 * must be reached as this.session.
	 */
	private ServiceContext session;
	/**
	 * Holds the IOException cause of the last NetworkException seen by onFailed. It rides along
	 * with pendingErrorCode below, which onFailed sets to 103, 3 or leaves alone and onProgress
	 * may set to 2. onProgress reports both fields and then clears them.
	 */
	private IOException lastIoError = null;
	// 1 means that no error code has been recorded yet
	private int pendingErrorCode = 1;
	
	public MsnEventHandler(ServiceContext session) {
		this.session = session;
	}

	/**
	 * Conference sessions give no notice here. For a one-to-one or null session, a NotifyIncoming
	 * with code 3 is sent only when the notification's source equals 1; closes from any other
	 * source send nothing.
	 */
	@Override
    public void onSessionClosed(Session session, SessionClosedNotification session_addr, UidUser uid) {
        if (session != null && session.isConference()) {
            return;
        }

        if (session_addr.getSource() == 1) {
            final NotifyIncoming notice = new NotifyIncoming(3, uid);
            this.session.notifyListeners(notice);
        }
	}

    @Override
    public void onSessionInvited(ServiceListener listener, com.zalrelix.eim.service.msn.Session session, SessionInvitedNotification session_invite, UidUser incomer)
    {
        // extract
        ServiceContext context = (ServiceContext)listener.getUserData();
        // translate
        AttributeSet attr = EIMHtmlUtil.createAttributeCSS(new Color(session_invite.getColor()), null, session_invite.getFontName(), 0, session_invite.isBold(),
                session_invite.isItalic(), session_invite.isUnderline());
        StyledMessage message = new StyledMessage(session_invite.getText(), null, null, attr);

        BaseEvent event;
        // A null session counts as a one-to-one session and yields a plain IncomingMessageEvent.
        // Only a conference session routes the message by its conference uid.
        boolean isMainContact = (null == session) || (false == session.isConference());

        if (isMainContact) {
            event = new IncomingMessageEvent(message, incomer);
        }
        else {
            event = new ConferenceMessageEvent(session.getConferenceUid(), message, incomer);
        }

        context.notifyListeners(event);
    }

    @Override
    public void onRawInvitation(String user_uid, String call_id, String content, UidUser session_owner_uid) {
        // The raw content is wrapped as a plain-text message attributed to the session owner. The
        // extra true argument selects the three-argument IncomingMessageEvent constructor.
        BaseEvent event = new IncomingMessageEvent(new com.zalrelix.eim.model.StatusMessage(content, "plain"), session_owner_uid, true);
        session.notifyListeners(event);
    }

    @Override
    public void onTransferProgress(ServiceListener l, ProfileNotification notice) {
        // Only logs the notification; no event reaches listeners.
        session.logInfo("Systrem message received: " + notice);
    }

    @Override
    public void onSessionOpened(Session session, SessionOpenedNotification session_open_info, UidUser agent_uid) {
        // For a one-to-one or null session, NotifyIncoming code 1 is sent at once. A
        // DeferredNotifier is then scheduled to send code 2 for the same user 10 seconds later,
        // tagged with a UidTaskIdentify built from the user's name. Conference sessions get
        // neither.
        boolean isMainContact = (null == session) || (false == session.isConference());

        if (isMainContact) {
            final NotifyIncoming notice = new NotifyIncoming(1, agent_uid);
            this.session.notifyListeners(notice);
            TaskExecutor.getInstance().schedule(new UidTaskIdentify(agent_uid.getName()), new DeferredNotifier(agent_uid), 10L, TimeUnit.SECONDS);
        }
    }

    /**
     * Session errors are received but produce no event or log.
     */
    @Override
    public void onSessionError(Session session, SessionErrorNotification session_error, UidUser error_uid) {
    }

    /**
     * State changes of a session produce no event.
     */
    @Override
    public void onSessionStateChanged(Session session, SessionStateNotification session_state_change, UidUser affected_uid) {
    }

    @Override
    public void onInvitationStarted(Session session) {
        // For a conference, RequestCreate is reported with null attributes and null users. For a
        // one-to-one session whose state is above 1, the session is turned into a conference
        // invite with no known inviter. A state of 1 or below does nothing.
        if (session.isConference())
        {
            // inform about successful creation
            ServiceContext context = (ServiceContext)session.getStatusInfo().getUserData();
            context.notifyListeners(new ConferenceConnect(session.getConferenceUid(), null, EIMTypeConference.RequestCreate, null));
        }
        else if (session.getState() > 1) {
            requestConferenceInvite(session, null);
        }
    }

    @Override
    public void onInvitationEnded(Session session) {
        // Only conference sessions report an end, always with DISCONNECT_ON_PURPOSE.
        if (session.isConference())
        {
            // inform about an end of session
            ServiceContext context = (ServiceContext)session.getStatusInfo().getUserData();
            context.notifyListeners(new ConferenceDisconnectEvent(session.getConferenceUid(), EIMReasonConference.DISCONNECT_ON_PURPOSE));
        }
    }

    @Override
    public void onInvitationReceived(Session session, UidUser conference_user) {
        ServiceContext context;

        // In a conference, the arriving user is reported as Connected. In a one-to-one session
        // with state above 1, the same conference-invite path runs, and the arriving user is
        // passed so that someone else can be chosen as inviter.
        if (session.isConference()) {
            context = (ServiceContext)session.getStatusInfo().getUserData();
            context.notifyListeners(new ConferenceStatus(session.getConferenceUid(), conference_user, EIMStatusConference.Connected, null));
        }
        else if (session.getState() > 1) {
            requestConferenceInvite(session, conference_user);
        }
    }

    @Override
    public void onInvitationResponded(Session session, UidUser conference_user) {
        // The user is reported Disconnected through the field context, not through the session's
        // user data as in the other invitation callbacks.
        if (session.isConference()) {
            ConferenceStatus conference_status = new ConferenceStatus(
                    session.getConferenceUid(), conference_user, EIMStatusConference.Disconnected, null);
            this.session.notifyListeners(conference_status);
        }
    }

    /**
     * Reads the context before disconnecting the session. It then reports an Invited
     * ConferenceConnect carrying the session's contact set and the inviter under the attribute key
     * UserInviter.
     */
    private void requestConferenceInvite(Session session, UidUser user_inviter) {
        ServiceContext context = (ServiceContext)session.getStatusInfo().getUserData();
        session.disconnect();
        // get a list of all involved users and resolve inviter from this list
        Set users = session.getContacts();
        UidUser inviter = session.getUser();

        // The inviter falls back from the session user to the first contact, in the set's
        // iteration order, that does not equal user_inviter. Example: contacts {a, b} with
        // user_inviter a give b. With user_inviter null, the first contact is chosen. If every
        // contact equals user_inviter, the inviter stays null.
        if (null == inviter)
        {
            for (Object user : session.getContacts()) {
                if (false == user.equals(user_inviter)) {
                    inviter = (UidUser) user;
                    break;
                }
            }
        }

        EIMTypeConference conference_confirm = EIMTypeConference.Invited;
        // bring session owner information
        ConferenceAttributes attributes = new ConferenceAttributes("UserInviter", inviter);
        context.notifyListeners(new ConferenceConnect(session.getConferenceUid(), attributes, conference_confirm, users));
    }

    @Override
    public void onFailed(ServiceListener l, Throwable error) {
        // Sorts each failure into one of three outcomes: a log line, one AdminMessageEvent sent at
        // the end, or a pending code for the next onProgress (plus the IOException for network
        // errors). Only QueryUpdateException codes 502 and 509, ServiceError, and MessageException
        // for non-plain, non-rich messages produce an event.
        ServiceContext context = (ServiceContext)l.getUserData();
        AdminMessageEvent errorEvent = null;
        if (error instanceof QueryUpdateException) {
            QueryUpdateException update_error = (QueryUpdateException)error;
            switch(update_error.getCode()) {
                // Codes 204 and 205 only log. When the error command is an EIMCommandError, its
                // arguments are written into the warning.
                case 204:
                case 205:
                    Command cmd_error = update_error.getErrorCommand();
                    if (cmd_error instanceof EIMCommandError) {
                        context.logWarn("Invalid contact in AB: " + ((EIMCommandError)cmd_error).getArguments());
                    }
                    else {
                        context.logWarn("MSN protocol error: " + update_error.toString());
                    }
                    break;
                case 502:
                    errorEvent = new AdminMessageEvent(99, IMessage.Reason.MESSAGE_CANNOT_SEND, "MSN offline messages are temporarily disabled.");
                    break;
                // For 509, the error command's body is parsed as XML, and the text of the
                // error/details path under the root element replaces the raw body. Example:
                // <r><error><details>Quota</details></error></r> gives Quota. On SAXException, a
                // null document or a missing path, the raw body is kept. Without an
                // EIMCommandError, the event text is null.
                case 509:
                    Command e_cmd = update_error.getErrorCommand();
                    String sendFailureDescription = null;
                    if (e_cmd instanceof EIMCommandError) {
                        EIMCommandError ec_err = (EIMCommandError)e_cmd;
                        sendFailureDescription = ec_err.getBody();
                    }
                    if (null != sendFailureDescription) {
                        try {
                            Document doc = XmlUtils.parseString(sendFailureDescription);
                            if (null != doc) {
                                Element xerror = XmlUtils.getChildElementByPath(doc.getDocumentElement(), new String[]{ "error", "details" });
                                if (null != xerror) {
                                    sendFailureDescription = XmlUtils.getElementText(xerror);
                                }
                            }
                        }
                        catch (SAXException e)
                        {
                        }
                    }
                    errorEvent = new AdminMessageEvent(99, IMessage.Reason.MESSAGE_CANNOT_SEND, sendFailureDescription);
                    break;
                // 715 is only logged; the wording depends on whether the rejected command was a
                // DisplayNameCommand.
                case 715:
                    if (update_error.getSentCommand() instanceof DisplayNameCommand) {
                        context.logWarn("Changing display name of unverified account is forbidden.");
                    }
                    else {
                        context.logWarn("MSN protocol error: "+update_error.toString());
                    }
                    break;
                // 911 and 917 log nothing and set pending code 103, which the next onProgress
                // reports instead of its own code.
                case 911:
                case 917:
                    pendingErrorCode = 103;
                    break;
                default:
                    context.logWarn("MSN protocol error: "+update_error.toString());
            }
        }
        else if (error instanceof ServiceError) {
            // Any ServiceError becomes an event whose text is the exception message with a prefix.
            errorEvent = new AdminMessageEvent(98, IMessage.Reason.PROTOCOL_INVALID_SYNTAX, "MSN protocol error: " + error.getMessage());
        }
        else if (error instanceof MessageException) {
            MessageException messageError = (MessageException)error;
            MsnMessage mimeMessage = messageError.getMimeMessage();
            // Plain and rich text failures are only logged, with a full dump of the message. Every
            // other message type is reported to listeners as MESSAGE_CANNOT_SEND.
            if (mimeMessage.getType() == MsnMessage.TYPE_PLAIN || mimeMessage.getType() == MsnMessage.TYPE_RICH) {
                context.logWarn("MSN protocol error: " + error.toString() + "\nFull message dump:\n" + mimeMessage.dump(true));
            }
            else {
                errorEvent = new AdminMessageEvent(98, IMessage.Reason.MESSAGE_CANNOT_SEND, error.toString());
            }
        }
        else if (error instanceof PendingException) {
            // Pending and disconnect failures are not reported at once; they only record a code
            // for onProgress to report.
            pendingErrorCode = 103;
        }
        else if (error instanceof DisconnectException) {
            pendingErrorCode = 3;
        }
        else if ((error instanceof NetworkException) && (error.getCause() instanceof IOException)) {
            // capture I/O error in listener and pass it through
            pendingErrorCode = 3;
            lastIoError = (IOException)error.getCause();
        }
        else {
            // Reached by any other throwable, including a NetworkException whose cause is not an
            // IOException; such failures are only logged.
            context.logFailure("Unknown error in MSN", error);
        }

        // At most one event is sent per failure.
        if (null != errorEvent) {
            context.notifyListeners(errorEvent);
        }
    }

    @Override
    public void onConnecting(ServiceListener listener) {
        // Clears error state left from an earlier attempt before announcing the connecting state.
        // Without this, an old IOException or code would show up in this attempt's result.
        lastIoError = null;
        pendingErrorCode = 1;
        ServiceContext context = (ServiceContext)listener.getUserData();
        context.notifyListeners(new ConnectionStateEvent(1, 100));
    }

    @Override
    public void onProgress(ServiceListener listener, int progress_code) {
        // Builds the connection result. A code recorded by onFailed takes priority over
        // progress_code, but the list-type check below overwrites any recorded code with 2.
        // Example: after a DisconnectException (3), onProgress with 0 reports 3; with no failure
        // recorded, it reports 0.
        Availability self_availability = listener.getFallbackProvider().getSession();
        // apply proper error if other listing is used
        if (self_availability.isAvailable()) {
            BaseCommand type = self_availability.getListType();
            if ((type instanceof StatusFlagCheckCommand) && ((StatusFlagCheckCommand)type).isOtherType()) {
                pendingErrorCode = 2;
            }
        }
        // use the given code only if no error code has been recorded
        if (pendingErrorCode == 1) {
            pendingErrorCode = progress_code;
        }
        ServiceContext context = (ServiceContext)listener.getUserData();
        BaseEvent event = new ConnectionStateEvent(2, pendingErrorCode, lastIoError);
        // Both fields are reset before listeners run, so the state is already clean even if a
        // listener throws. The listener is flushed only after notification.
        lastIoError = null;
        pendingErrorCode = 1;
        context.notifyListeners(event);
        listener.flush();
    }

    @Override
    public void onToggled(ServiceListener l, boolean permission_property_undefined) {
        ServiceContext context = (ServiceContext)l.getUserData();
        // true maps to PermitSome and false to DenySome.
        context.notifyListeners(new PermissionChangeEvent(permission_property_undefined ? PermitMode.PermitSome : PermitMode.DenySome));
    }

    @Override
    public void onRecordUpdated(ServiceListener l, AddressBookModel data)
    {
        // A null address book sends nothing; otherwise the whole model goes out in one
        // ListMessage.
        if (null != data) {
            ServiceContext context = (ServiceContext)l.getUserData();
            context.notifyListeners(new ListMessage(1, data));
        }
    }

    @Override
    public void onTextReceived(ServiceListener listener, UidUser uid, String text) {
        // Raises an authorization request carrying the contact's text. When there is no contact
        // repository, the request is always raised.
        ContactRepository mst = session.getContactRepository();
        // a contact already allowed or blocked has had its answer (the RL notice of an add comes anyway)
        if ((mst != null) && (mst.isUserInGroup(uid, ContactListType.PERMIT_TYPE) || mst.isUserInGroup(uid, ContactListType.DENY_TYPE)))
            return;
        BaseEvent event = new AuthorizationEvent(3, uid, text);
        session.notifyListeners(event);
    }

    @Override
    public void onStateChanged(ServiceListener listener, UidUser user, EIMState contact_state, String contact_message)
    {
        // Example: state given with message "" gives a status with that state and a null message.
        // Message "busy" with no state gives a message-only status. Both null logs a warning and
        // sends nothing.
        EIMStatus status;
        if (null != contact_message) {
            // An empty message becomes a null message text rather than empty text. When both state
            // and message are given, both are updated together.
            com.zalrelix.eim.model.StatusMessage message = (0 == contact_message.length()) ? null : new com.zalrelix.eim.model.StatusMessage(contact_message, "plain");
            if (null != contact_state) {
                status = new EIMStatus(contact_state, message);
            }
            else {
                status = new EIMStatus(message);
            }
        }
        else {
            // nothing to update, so discard
            if (null == contact_state) {
                session.logWarn("Trying to update null status and message!");
                return;
            }
            status = new EIMStatus(contact_state);
        }
        BaseEvent event = new StatusMessage(user, status);
        session.notifyListeners(event);
    }

    @Override
    public void onDetailsReceived(ServiceListener listener, UidUser who, EIMDetailsUser details) {
        // A DetailsMessage goes out only when the details hold at least one property. A
        // PictureChecksumMessage follows for any contact other than the current user. When
        // DisplayPicture.fromString yields null for StrInter3, the checksum sent is null.
        if (details.getListProp().isEmpty() == false) {
            BaseEvent event = new DetailsMessage(who, details, 2, false);
            session.notifyListeners(event);
        }

        // picture checksum is only posted for other users
        if (session.getContactRepository().getCurrentUser().equals(who) == false) {
            DisplayPicture pictInfo = DisplayPicture.fromString(details.getPropStr("StrInter3"));
            EIMChecksum checksum = null == pictInfo ? null : new EIMChecksum(pictInfo.getChecksum());
            BaseEvent event = new PictureChecksumMessage(who, checksum);
            session.notifyListeners(event);
        }
    }

    @Override
    public void onStateUpdated(ServiceListener listener, EIMState state) {
        // Sends a state-only status update; no user is attached, unlike onStateChanged.
        ServiceContext context = (ServiceContext)listener.getUserData();
        context.notifyListeners(new StatusUpdateEvent(new EIMStatus(state)));
    }

    @Override
    public void onMessageReceived(ServiceListener listener, String mood) {
        ServiceContext context = (ServiceContext)listener.getUserData();
        // The mood text becomes a plain-text, message-only status update.
        context.notifyListeners(new StatusUpdateEvent(new EIMStatus(new com.zalrelix.eim.model.StatusMessage(mood, "plain"))));
    }

    @Override
    public void onReady(ServiceListener listener) {
        // Copies each connection property whose alias maps to a protocol key, skipping unmapped
        // keys and StrNameAlias. StrNameNick is put after the loop, so the display name overrides
        // any mapped value under that key.
        ServiceContext context = (ServiceContext)listener.getUserData();
        ClientSession profile = listener.getProfile();
        // scan properties and create self details that are importable
        Map<String, Object> properties = new HashMap<String, Object>();
        UserPropertyProvider store = profile.getConnection();
        for (AliasKey key : store.getPropertyTypes())
        {
            String protocol_key = ProtocolMapper.aliasKey(key);
            // exclude alias from imported details
            if ((null != protocol_key) && (false == "StrNameAlias".equals(protocol_key))) {
                properties.put(protocol_key, store.getProperty(key));
            }
        }
        properties.put("StrNameNick", profile.getDisplayName());
        if (false == properties.isEmpty()) {
            context.notifyListeners(new DetailsEvent(new EIMDetailsUser(properties), 2, true));
        }
    }

    @Override
    public void onUserJoined(ServiceListener listener, EIMUser joined_user, UidGroup joined_user_group, ContactListType list_type)
    {
        // A null list type sends nothing. Otherwise the user is announced first. A StrInter2
        // detail follows when that stored value is present and differs from contact.getLowerUid().
        // Last, the deny and permit lists are kept exclusive of each other.
        if (null != list_type) {
            BaseEvent event = new UserAddedMessage(list_type, joined_user, joined_user_group);
            session.notifyListeners(event);

            UserAddress contact = (UserAddress)joined_user.getUid();
            String stored_name = joined_user.getPropStr("StrInter2");
            if ((stored_name != null) && !stored_name.equals(contact.getLowerUid())) {
                BaseEvent nick_event = new DetailsMessage(contact, EIMDetailsUser.createDetailsSingle("StrInter2", stored_name), 2, true);
                session.notifyListeners(nick_event);
            }

            ContactRepository mst = session.getContactRepository();
            // A user added to deny is removed from ALLOW, and one added to permit is removed from
            // BLOCK. Removal needs the user to sit in the opposite group, or there to be no
            // repository, in which case it is sent without a check.
            if (list_type.isDeny() && ((mst == null) || mst.isUserInGroup(contact, ContactListType.PERMIT_TYPE))) {
                listener.removeFromList(MsnList.ALLOW, contact, null, null);
            }
            if (list_type.isPermit() && ((mst == null) || mst.isUserInGroup(contact, ContactListType.DENY_TYPE))) {
                listener.removeFromList(MsnList.BLOCK, contact, null, null);
            }
        }
    }

    @Override
    public void onMemberJoined(ServiceListener listener, UidUser uid, UidGroup gid, ContactListType list_type) {
        // The member is always announced. Only with the CONTACT_SYNC flag: deny adds the user to
        // ALLOW and permit adds to BLOCK, each only when the user is in the main list and not
        // already in the other list, or at once when there is no repository.
        if (null != list_type) {
            ContactInfoEvent event = new ContactInfoEvent(list_type, uid, gid);
            session.notifyListeners(event);

            if (listener.getAccount().hasFlag(RequestQueue.CONTACT_SYNC))
            {
                ContactRepository mst = session.getContactRepository();
                if (list_type.isDeny() && ((mst == null) || (mst.isUserInGroup(uid, ContactListType.MAIN_TYPE) && !mst.isUserInGroup(uid, ContactListType.PERMIT_TYPE)))) {
                    listener.addToList(MsnList.ALLOW, uid, null, null);
                }
                if (list_type.isPermit() && ((mst == null) || (mst.isUserInGroup(uid, ContactListType.MAIN_TYPE) && !mst.isUserInGroup(uid, ContactListType.DENY_TYPE)))) {
                    listener.addToList(MsnList.BLOCK, uid, null, null);
                }
            }
        }
    }

    @Override
    public void onRemoved(ServiceListener listener, UidGroup gid) {
        // Group removals, creations and renames are always reported against MAIN_TYPE.
        GroupRemovedEvent event = new GroupRemovedEvent(ContactListType.MAIN_TYPE, gid);
        session.notifyListeners(event);
    }

    @Override
    public void onAdded(ServiceListener listener, UidGroup group) {
        BaseEvent event = new GroupCreatedEvent(ContactListType.MAIN_TYPE, group);
        session.notifyListeners(event);
    }

    @Override
    public void onMoved(ServiceListener listener, UidGroup old_group, UidGroup new_group) {
        // A move is reported as a rename pairing the old and new group.
        BaseEvent event = new GroupRenameEvent(ContactListType.MAIN_TYPE, old_group, new_group);
        session.notifyListeners(event);
    }
    
    // ---------------------------------------------
    // FT
    // ---------------------------------------------
    @Override
    public void onStarted(Transfer transfer) {
        // Only a FileTransferRequest becomes a FileSendRequest, carrying the transfer id, the file
        // size and its single path; any other transfer is logged and dropped. The context comes
        // from the transfer's own session.
        if (transfer instanceof FileTransferRequest) {
            FileTransferRequest ft_request = (FileTransferRequest) transfer;
            session.logInfo("File transfer request: " + transfer.getFileName());
            FileSendRequest ft = new FileSendRequest(
                    transfer.getId(),
                    1,
                    ft_request.getFileSize(),
                    new String[]{ft_request.getPath()},
                    ft_request);

            ServiceContext context = (ServiceContext)transfer.getSession().getUserData();
            context.notifyListeners(ft);
        }
        else {
            session.logWarn("Illegal object on file transfer request: " + transfer);
        }
    }
    
    // ---------------------------------------------
    // MAIL
    // ---------------------------------------------
	@Override
	public void onInviteRouted(ServiceListener listener, InitialEmailNotification mail_init, UidUser uid) {
		// Initial mail notifications are logged and not forwarded.
		session.logWarn("Not handeled (not deprecated): initialEmailNotificationReceived");
	}
	
	@Override
	public void onInviteAccepted(ServiceListener listener, InviteAcceptedNotification mail_count, UidUser mailbox) {
        // Inbox and folder counts are added together. Example: 3 + 2 sends EmailEvent(5). A total
        // of zero or less sends nothing.
        int count = mail_count.getInboxCount().intValue() + mail_count.getFoldersCount().intValue();
        if (count > 0) {
            BaseEvent event = new EmailEvent(count);
            ServiceContext context = (ServiceContext)listener.getUserData();
            context.notifyListeners(event);
        }
	}
	
	@Override
	public void onInviteDeclined(ServiceListener listener, ActiveMailNotification mail, UidUser to_recipient) {
        // Each active-mail notification becomes an EmailEvent with count 1 and a one-entry list
        // built from the sender address, sender, subject and destination folder.
        EIMEmailInfo eim_mail = new EIMEmailInfo(
                mail.getFromAddr(),
                mail.getFrom(),
                mail.getSubject(),
                mail.getDestFolder());
        BaseEvent event = new EmailEvent(1, Collections.singletonList(eim_mail));
        ServiceContext context = (ServiceContext)listener.getUserData();
        context.notifyListeners(event);
	}

    /**
     * Scheduled by onSessionOpened. When run, it sends NotifyIncoming code 2 for the captured
     * contact through the outer class's context field.
     */
    private class DeferredNotifier implements Runnable {
        private UidUser contact;

        public DeferredNotifier(UidUser contact) {
            this.contact = contact;
        }

        @Override
        public void run() {
            NotifyIncoming notice = new NotifyIncoming(2, this.contact);
            session.notifyListeners(notice);
        }
    }
}
