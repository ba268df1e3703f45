/*
 * Turns contact-list, group, privacy, presence, vCard and chat events from the client model into
 * XMPP stanzas sent on the session's connection, and turns confirmed changes back into model
 * events for session listeners. Roster and vCard requests register a reply collector, keyed by
 * packet ID, that wraps a RequestDispatcher and a request object; this is done before the packet
 * is sent, so the reply has a handler when it comes back. Handlers share the session's connection,
 * object factory, pending-authorization set and privacy list manager, plus a chat state tracker
 * that shutdown stops. Subclasses supply permit/deny handling, contact and presence updates and
 * initialization. Until the contact list is received, several paths only notify listeners or skip
 * checks they make later.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.PermitMode;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.event.PermitModeMessage;
import com.zalrelix.eim.model.event.AdminMessageEvent;
import com.zalrelix.eim.model.event.AuthMessage;
import com.zalrelix.eim.model.event.AvatarEvent;
import com.zalrelix.eim.model.event.ContactInfoEvent;
import com.zalrelix.eim.model.event.ContactRemoveEvent;
import com.zalrelix.eim.model.event.GetDetailsMessage;
import com.zalrelix.eim.model.event.GroupAddedMessage;
import com.zalrelix.eim.model.event.GroupContactEvent;
import com.zalrelix.eim.model.event.GroupRemoveBatchCommand;
import com.zalrelix.eim.model.event.GroupRemoveCommand;
import com.zalrelix.eim.model.event.GroupRemoveEvent;
import com.zalrelix.eim.model.event.GroupRenameCommand;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.NotifyOutgoing;
import com.zalrelix.eim.model.event.PictureSetMessage;
import com.zalrelix.eim.model.event.SetOwnerDetailsMessage;
import com.zalrelix.eim.model.event.StatusChangeEvent;
import com.zalrelix.eim.model.event.UserAddMessage;
import com.zalrelix.eim.model.event.UserAddedMessage;
import com.zalrelix.eim.model.event.UserDetailsMessage;
import com.zalrelix.eim.model.event.UserMessage;
import com.zalrelix.eim.model.event.UserMoveMessage;
import com.zalrelix.eim.model.event.UserRemoveMessage;
import com.zalrelix.eim.model.event.UserUpdateComplex;
import com.zalrelix.eim.model.exception.CodecException;
import com.zalrelix.eim.service.common.QuotaLimitedService;
import com.zalrelix.eim.service.xmpp.chat.PendingReply;
import com.zalrelix.eim.service.xmpp.chat.PrivacyList;
import com.zalrelix.eim.service.xmpp.chat.AccountException;
import com.zalrelix.eim.service.xmpp.protocol.extension.ChatState;
import com.zalrelix.eim.service.xmpp.protocol.extension.ChatStateTracker;
import com.zalrelix.eim.service.xmpp.protocol.extension.impl.ChatStateExtension;
import com.zalrelix.eim.service.xmpp.chat.extension.vcard.VCardPacket;
import com.zalrelix.eim.service.xmpp.chat.extension.packet.XhtmlExtension;
import com.zalrelix.eim.service.xmpp.chat.filter.AndFilter;
import com.zalrelix.eim.service.xmpp.chat.filter.IQTypeFilter;
import com.zalrelix.eim.service.xmpp.chat.outgoing.OutgoingPacket;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketTypeFilter;
import com.zalrelix.eim.service.xmpp.error.IQ.IQType;
import com.zalrelix.eim.service.xmpp.error.Message;
import com.zalrelix.eim.service.xmpp.error.Message.MessageType;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.error.PresencePacket;
import com.zalrelix.eim.service.xmpp.error.PresencePacket.PresenceMode;
import com.zalrelix.eim.service.xmpp.error.PresencePacket.PresenceType;
import com.zalrelix.eim.service.xmpp.lib.packet.PrivacyItem;
import com.zalrelix.eim.service.xmpp.error.RosterPacket;
import com.zalrelix.eim.service.xmpp.error.RosterPacket.MucItem;
import com.zalrelix.eim.service.xmpp.error.RosterPacket.RosterAction;
import com.zalrelix.eim.service.xmpp.handler.RequestDispatcher;
import com.zalrelix.eim.service.xmpp.request.AckTracker;
import com.zalrelix.eim.service.xmpp.request.ContactAddRequest;
import com.zalrelix.eim.service.xmpp.request.GroupedUserRequest;
import com.zalrelix.eim.service.xmpp.request.TypedRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class XmppRosterHandler {
	private static final EIMLogger log = EIMLogger.getInstance();
	/**
	 * Computed once when the class loads, so later changes to the log configuration do not switch
	 * this logging on or off.
	 */
	protected static final boolean logContactList = log.canLogInfo(EIMLogger.LogModule.XMPP_CL),
			logNotification = log.canLogInfo(EIMLogger.LogModule.XMPP_NTF),
			logChat = log.canLogInfo(EIMLogger.LogModule.XMPP_CHAT), 
			logPacket = log.canLogInfo(EIMLogger.LogModule.XMPP_PACKET);

	/**
	 * Built in the constructor on the session's connection and stopped by shutdown.
	 */
	private final ChatStateTracker chatStates;

	/**
	 * The only route to the connection, the object factory and the listeners; every method here
	 * goes through it.
	 */
	protected XmppClient session;

	/*
	 * Minimum time the owner has to wait between picture (vCard) requests.
	 */
	private static final long ownerPictRequestTimeout = log.getTagInt("XMPPOwnerPictRequestTimeout", 25 * 1000);
	/**
	 * Stays null until setPrivacyMode gets one of its four list names; any other name leaves the
	 * previous value in place.
	 */
	protected PermitMode privacyMode = null;
	
	/**
	 * The session must already have a connection and a group handler. The tracker is bound to that
	 * connection and stopped by shutdown().
	 */
	public XmppRosterHandler(XmppClient session) {
		this.session = session;
		chatStates = new ChatStateTracker(session.getConnection());
		chatStates.setGroupHandler(session.getGroupHandler());
	}

	/**
	 * The internal event must be a UserAddMessage, or the cast throws. Deny and permit lists go to
	 * the subclass hooks; every other list is sent to the server as a roster set.
	 */
	public void handleRosterRequest(UserUpdateComplex message) {
		UserAddMessage evt = (UserAddMessage) message.getInternal();
		ContactListType type = evt.getList();
		EIMUser user = evt.getUser();
		// Passed to GroupedUserRequest with the reply; set to null when the event's own group is
		// the default group.
		Set groups = new HashSet();
		// During the initial contact list load nothing is sent: listeners get one UserAddedMessage
		// per group, and the method returns.
		if(!session.isContactListReceived()) {
			for (Object g : message.getGroups()) {
				session.notifyListeners(new UserAddedMessage(type, user, (UidGroup)g));
				if (logContactList)
					logDebug(EIMLogger.LogModule.XMPP_CL, " Add user " + user);
			}
			return;
		}
		try {
			if(type == ContactListType.DENY_TYPE)
			{
				onDeleteContact(evt);
			} else if (type == ContactListType.PERMIT_TYPE) {
				onAddContact(evt);
			}
			else {
				RosterPacket iq = new RosterPacket();
				iq.setType(IQType.SET);
				MucItem item = new MucItem(user.getName(), user.getNickname());
				final UidGroup defaultGroup = evt.getGroup();
				// Only non-default group names go on the roster item. The set gets the event's own
				// group, not the loop's group, so it holds at most that one element however many
				// names are added.
				if (!defaultGroup.isDefaultGroup()) {
					for (final UidGroup group : message.getGroups()) {
						if (!group.isDefaultGroup()) {
							item.addGroup(group.getName());
							groups.add(defaultGroup);
						}
					}
				} else {
					// With a default event group, the item is sent with no group names and the
					// request gets null groups.
					groups = null;
				}
				
				iq.addItem(item);
	
				// Registered with the packet ID before sendPacket; the dispatcher handles the
				// reply with request code 1.
				session.getConnection().collectReply(new OutgoingPacket(iq.getPacketID())).setCollector(
					new RequestDispatcher(session, new GroupedUserRequest(type, user, groups, 1))
				);
				session.getConnection().sendPacket(iq);
			}
		} catch (AccountException pe) {
			session.getConnection().reportError(IMessage.Reason.CL_CONTACT_LIST_ERROR, pe.getMessage(), pe);
		}
	}
	
	protected abstract void onAddContact(UserAddMessage evt) throws AccountException;
	protected abstract void onDeleteContact(UserAddMessage evt) throws AccountException;

	/**
	 * A null set stands for the default group, which gets one event. An empty set sends no events
	 * at all.
	 */
	public void removeUserFromGroups(ContactListType type, EIMUser user, Set groups) {
		if (groups!= null) {
			for (final Object group : groups) {
				session.notifyListeners(new ContactInfoEvent(type, user.getUid(), (UidGroup) group));
				if (logContactList)
					logDebug(EIMLogger.LogModule.XMPP_CL , " Remove user " + user.getUid() + " from group " + group+" list: "+type.toString());
			}
		} else {
			session.notifyListeners(new ContactInfoEvent(type, user.getUid(), session.getFactory().getDefaultUidGroup()));
			if (logContactList)
				logDebug(EIMLogger.LogModule.XMPP_CL , " Remove user " + user.getUid() + " from DEFAULT group "+type);
		}
	}

	/**
	 * A non-null set notifies each group and then sends a subscribe request, whatever the list
	 * type and even before the contact list is received. Only a user already pending is skipped.
	 */
	public void addUserToGroups(ContactListType type, EIMUser user, Set groups) {
		if (groups != null) {
			for (final Object group : groups) {
				session.notifyListeners(new UserAddedMessage(type, user, (UidGroup) group));
				if (logContactList)
					logDebug(EIMLogger.LogModule.XMPP_CL, " Add user " + user + " to list "+type.toString());
			}

			//Only send subscription notification if the user 
			//is not pending
			if(!session.getRosterHandler().getPendingAuthUsers().contains(user.getName())){
			    sendSubscribeRequest(user.getName());
			}
		} else {
			session.notifyListeners(new UserAddedMessage(type, user, session.getFactory().getDefaultUidGroup()));
			if (logContactList)
				logDebug(EIMLogger.LogModule.XMPP_CL, " Add user " + user.getUid() + " to list "+type.toString());
			// On the null-set path a subscribe goes out only for the main list, and only once the
			// contact list has been received.
			if (session.isContactListReceived() && type == ContactListType.MAIN_TYPE)
				sendSubscribeRequest(user.getName());
		}
		// The subclass hook runs only after the initial load, so the load itself does not trigger
		// it.
		if (session.isContactListReceived())
			onUserGroupChanged(type, user);
	}
	
	protected abstract void onUserGroupChanged(ContactListType type, EIMUser user);

	/**
	 * Records the user as pending right after sending, which keeps addUserToGroups from sending
	 * the same request again.
	 */
	private void sendSubscribeRequest(String user) {
		PresencePacket packet = new PresencePacket(PresenceType.subscribe);
		packet.normalize();
	    packet.setTo(user);
		session.getConnection().sendPacket((Stanza) packet);
		session.getRosterHandler().addPendingAuthUser(user);
    }
	
	public abstract void onContactUpdate(UserUpdateComplex evt);
	
	/**
	 * The internal event must be a UserMoveMessage. The roster item lists every non-default group
	 * in the message's set; an empty set or only the default group sends an item with no group
	 * names.
	 */
	public void addContactWithGroups(UserUpdateComplex msg){
		UserMoveMessage evt = (UserMoveMessage) msg.getInternal();
		
		Set groups = msg.getGroups();
        EIMUser user = evt.getUser();
        ContactListType type = evt.getList();

        RosterPacket iq = new RosterPacket();
        iq.setType(IQType.SET);
        MucItem item = new MucItem(user.getName(), user.getNickname());
		for (final Object g : groups) {
			UidGroup group = (UidGroup) g;
			if (!group.isDefaultGroup())
				item.addGroup(group.getName());
		}
        iq.addItem(item);
        
        // The collector is created before sending and gets its dispatcher a few steps later, still
        // before sendPacket.
        PendingReply pr = session.getConnection().collectReply(new OutgoingPacket(iq.getPacketID()));
        Set fromGroups = new HashSet();
        fromGroups.add(evt.getGroup());
		
        // The request keeps the event's source group and code 4. The target group's display name
        // is attached as a note only when that group is not the default.
        GroupedUserRequest gur = new GroupedUserRequest(type, user, fromGroups, 4);
        UidGroup grp = evt.getGroupTo();
        if (!grp.isDefaultGroup())
        	gur.setNote(grp.getDisplayName());
        	
    	pr.setCollector(new RequestDispatcher(session, gur));
        session.getConnection().sendPacket(iq);
	}
	
	/**
	 * Sends nothing to the server. Only the first element of fromGroups is used: an empty set
	 * throws NoSuchElementException, and with several groups the HashSet order decides which one
	 * is used.
	 */
	public void moveUserToGroup(ContactListType type, EIMUser user, Set fromGroups,
	            UidGroup groupTo){
		
		UidGroup groupFrom = (UidGroup)fromGroups.iterator().next();
		GroupContactEvent evt = new GroupContactEvent(type, user.getUid(), groupFrom, groupTo);		
		session.notifyListeners(evt);
		
		if(logContactList)
			logDebug(EIMLogger.LogModule.XMPP_CL , " Moved user " + user.getUid() + " to group " + groupTo);		
	}
	
	/**
	 * The default group is never removed; that request is only logged. Otherwise one roster set
	 * carries an item for each member.
	 */
	public void removeGroupMembers(GroupRemoveBatchCommand evt)
	{
		GroupRemoveCommand command = (GroupRemoveCommand) evt.getMembership();
		if(command.getGroup().isDefaultGroup()){
			if (logContactList)
				logDebug(EIMLogger.LogModule.XMPP_CL, " Cannot remove default group!");
		} else {
	        RosterPacket iq = new RosterPacket();
	        iq.setType(IQType.SET);
	        Set users = evt.getMembers().keySet();
			for(final Object u : users){
				UidUser user = (UidUser) u;
				MucItem item = new MucItem(user.getName(), null);
				// Every member must map to a set, or size() throws. The set holds the groups the
				// member keeps after the removal.
				Set groups = (Set) evt.getMembers().get(user);
		        
				// A member left with no groups is removed from the roster. Example: {a: [], b:
				// [Friends]} removes a and leaves b in Friends only.
				if(groups.size() == 0){
					item.setAction(RosterAction.remove);
				} else {
					for(final Object g : groups){
						UidGroup group = (UidGroup) g;
						// Display names are used here, while handleRosterRequest,
						// addContactWithGroups and sendContactSync use getName.
						item.addGroup(group.getDisplayName());
					}
				}
				
				iq.addItem(item);
			}
	        
	        // One packet, so a single tracker with count 1 and the full member set.
	        session.getConnection().collectReply(new OutgoingPacket(iq.getPacketID())).setCollector(
    			new RequestDispatcher(session, new AckTracker(command.getList(), command.getGroup(), null, 1, users))
    		);
	        session.getConnection().sendPacket(iq);
		}//if not default group
	}//removeGroupMembers(...)
	
	/**
	 * There is no default-group check here, unlike removeGroupMembers. Each member gets its own
	 * roster set, and all of them share the one tracker built with count 2.
	 */
	public void updateGroupMembers(GroupRemoveBatchCommand evt){
		GroupRenameCommand command = (GroupRenameCommand) evt.getMembership();
		Set users = evt.getMembers().keySet();
		AckTracker ackTracker = new AckTracker(command.getList(), command.getGroup(), command.getNewGroup(), 2, users);
		for(final Object u : users){
			UidUser user = (UidUser) u;
			RosterPacket iq = new RosterPacket();
	        iq.setType(IQType.SET);
			
			MucItem item = new MucItem(user.getName(), null);
			
			// Each member's set is expected to hold the groups it should have after the rename,
			// given by display name.
			for(final Object g : (Set) evt.getMembers().get(user)){
				UidGroup group = (UidGroup) g;
				item.addGroup(group.getDisplayName());
			}
			iq.addItem(item);
						
			// One collector per packet, all pointing to the same tracker. Three members give three
			// packets and three collectors.
			session.getConnection().collectReply(new OutgoingPacket(iq.getPacketID())).setCollector(
				new RequestDispatcher(session, ackTracker)
			);
			session.getConnection().sendPacket(iq);
		}
	}

	public void sendFileRequest(AvatarEvent evt) {
		VCardPacket vCard = new VCardPacket();
		
		// Owner events fetch the own vCard; otherwise this user's vCard is requested by name.
		if(evt.isOwner())
			requestVCard(vCard, null, evt);
		else 
			requestVCard(vCard, evt.getUser().getName(), null);
	}

	/**
	 * Asks the server for a vCard: the user's own when name is null, else the named user's. The
	 * reply goes to the session's onVCardResult with the event that asked for it.
	 */
	private void requestVCard(VCardPacket vCard, String name, Action event) {
		// A null target addresses the owner's own account.
		vCard.setType(IQType.GET);
		vCard.setTo(name);
		// The reply is credited to the named user, or to the connection's own JID when fetching
		// the owner's vCard.
		String from = (name != null) ? name : session.getConnection().getUser();
		session.getConnection().collectReply(new OutgoingPacket(vCard.getPacketID())).setCollector(
			new RequestDispatcher(session, new TypedRequest(vCard, TypedRequest.TYPE_BASIC, from, event))
		);
		session.getConnection().sendPacket(vCard);
	}

	/**
	 * Only quota-limited sessions are throttled. When the connection reports isTimedOut for the
	 * configured interval (25 000 ms unless the log tag overrides it), listeners get an admin
	 * message and no request is sent.
	 */
	public void sendPicture(PictureSetMessage evt) {
		if (session instanceof QuotaLimitedService
				&& session.getConnection().isTimedOut(ownerPictRequestTimeout)) {
			AdminMessageEvent ame = new AdminMessageEvent(
					98,
					IMessage.Reason.PIC_TO_QUICKLY, null);

			session.notifyListeners(ame);
		} else {
			VCardPacket vCard = new VCardPacket();
			// A GET for the owner's vCard with the event attached; whatever is done with the
			// picture follows from the reply.
			requestVCard(vCard, null, evt);
		}
	}

	public void sendSubscriptionStatus(AuthMessage evt) {
		int type = evt.getType();
		PresenceType pt = null;
		
		// Types 1, 2 and 3 map to subscribed, unsubscribed and subscribe. Any other value leaves
		// pt null, and it is passed to the packet constructor as is.
		switch(type){
		case 1:
			pt = PresenceType.subscribed;
			break;
		case 2:
			pt = PresenceType.unsubscribed;
			break;
		case 3:
			pt = PresenceType.subscribe;
			break;	
		}//switch(type)
		
		PresencePacket packet = new PresencePacket(pt);
		packet.setTo(evt.getUserTo().getName());
		
		packet.normalize();
		
		session.getConnection().sendPacket((Stanza) packet);
	}

	public void sendVCard(SetOwnerDetailsMessage evt) {
		VCardPacket vCard = new VCardPacket();
		// Like sendPicture, but with no throttle: it fetches the owner's vCard with the event
		// attached for the reply handler.
		requestVCard(vCard, null, evt);
	}

	public void sendTypingNotification(NotifyOutgoing evt) {
		if (logNotification)
			logDebug(EIMLogger.LogModule.XMPP_NTF, " Send notification type: " + evt.getType() + " to " + evt.getUserTo().getName());
		ChatState state;
		String name = evt.getUserTo().getName();
		// Checked before anything is built, so a missing recipient fails fast with the event in
		// the message.
		if (name == null)
			throw new IllegalArgumentException("Null user to send notification to " + evt);
		Message msg = new Message(name, MessageType.chat);
		// Type 1 is composing and type 2 is paused. Any other value throws before sending, so
		// nothing goes out.
		switch (evt.getType()) {
			case 1: state = ChatState.composing; break;
			case 2: state = ChatState.paused; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + evt);
		}
		msg.addExtension(new ChatStateExtension(state));
		session.getConnection().sendPacket(msg);
	}

	public void sendChatMessage(ContactRemoveEvent evt) {
		String to = evt.getUser().getName();
		if (!to.contains("@"))
			to = to + session.getConnection().getUser().split("/")[0].substring(session.getConnection().getUser().indexOf("@"));
		XmppClient.checkDomainInName(to, true);
		Message msg = new Message(to);
		StatusMessage rtMsg;
		// The session's roster must be an XmppHtmlWriter, or the cast throws.
		XmppHtmlWriter writer = (XmppHtmlWriter) session.getRoster();
		try {
			rtMsg = writer.htmlToPlain(evt.getMessage());
		} catch (CodecException exp) {
			// On a failed conversion the message goes out with no plain body; an HTML message
			// still carries its text in the extension.
			rtMsg = null;
			logInfo(EIMLogger.LogModule.XMPP_CHAT, exp.toString());
		}
		if (rtMsg != null) {
			msg.setBody(rtMsg.getText());
		}
    	msg.setType(MessageType.chat);
		// An HTML message sends the original markup in an XHTML extension beside the plain body. A
		// null format throws here.
		if (evt.getMessage().getFormat().equals("html")) {
			XhtmlExtension ext = new XhtmlExtension();
	   		ext.setBody(evt.getMessage().getText());
	  		msg.addExtension(ext);
		}
    	session.getConnection().sendPacket(msg);
		if (logChat)
			logDebug(EIMLogger.LogModule.XMPP_CHAT, "Send: " + msg.toXml());
	}
	
	public abstract void onPresenceUpdate(StatusChangeEvent evt);

	/**
	 * Several client states fold into each XMPP mode. A state not in these lists returns null.
	 */
	protected PresenceMode toPresenceType(EIMState userstatus) {
		PresenceMode mode = null;
	    if (userstatus == EIMState.ONLINE) {
	    	mode = PresenceMode.available;
	    } else if (userstatus == EIMState.IDLE || userstatus == EIMState.STEPPED_OUT || userstatus == EIMState.CUSTOM_AWAY 
	    		|| userstatus == EIMState.BRB || userstatus == EIMState.ATLUNCH || userstatus == EIMState.AWAY) {
	    	mode = PresenceMode.away;
	    } else if (userstatus == EIMState.OCCUPIED || userstatus == EIMState.ONPHONE
	    		|| userstatus == EIMState.BUSY || userstatus == EIMState.DND) {
	    	mode = PresenceMode.dnd;
	    } else if (userstatus == EIMState.FREE_TO_CHAT) {
	    	mode = PresenceMode.chat;
	    } else if (userstatus == EIMState.NOT_AT_DESK || userstatus == EIMState.NOT_AT_HOME
	    		|| userstatus == EIMState.NOT_IN_OFFICE || userstatus == EIMState.ON_VACATION
	    		|| userstatus == EIMState.NA) {
	    	mode = PresenceMode.xa;
	    }
		
	    return mode;
    }

	protected void logDebug(EIMLogger.LogModule module, String message) {
		// The handler's own description comes before the message text, so lines from different
		// handlers can be told apart.
		log.traceInfo(module, DbgEx.toString(this) + message);
	}

	protected void logInfo(EIMLogger.LogModule module, String message) {
		// Despite the method name, this writes at warn level.
		log.traceWarn(module, DbgEx.toString(this) + message);
	}

	protected void logError(EIMLogger.LogModule module, Throwable error) {
		log.traceWarnWithError(module, DbgEx.toString(this), error);
	}

	public void renameGroup(ContactListType type, UidGroup old, UidGroup newGroup) {
		// Sends nothing to the server; it only informs listeners.
		GroupRenameEvent evt = new GroupRenameEvent(type, old, newGroup);
		session.notifyListeners(evt);
		if (logContactList)
			logDebug(EIMLogger.LogModule.XMPP_CL, "Renamed group " + old.getName() + " to " + newGroup.getName());
	}

	public void removeGroup(ContactListType type, UidGroup group) {
		// Sends nothing to the server; it only informs listeners.
		GroupRemoveEvent evt = new GroupRemoveEvent(type, group);
		session.notifyListeners(evt);
		if (logContactList)
			logDebug(EIMLogger.LogModule.XMPP_CL, " Removed group " + group.getDisplayName());
	}

	public void addGroup(ContactListType type, UidGroup group) {
		// Sends nothing to the server; it only informs listeners.
		GroupAddedMessage groupAddEvent = new GroupAddedMessage(type, group);
		session.notifyListeners(groupAddEvent);
		if (logContactList)
			logDebug(EIMLogger.LogModule.XMPP_CL, " Added group " + group);
	}

	public abstract void onPresenceEvent(PermitModeMessage evt);

	/** A privacy list was received or created on the server. */
	public abstract void onListUpdated();

	/**
	 * A privacy list request the server refused is reported as a contact-list error.
	 */
	public void handlePrivacyError(Stanza.Error error) {
		// There is no throwable here, so only the error's message text is reported.
		session.getConnection().reportError(IMessage.Reason.CL_CONTACT_LIST_ERROR, error.getMessage(), null);
	}

	public void shutdown() {
		// Stops the tracker built in the constructor.
		chatStates.stop();
	}

	@SuppressWarnings("unchecked")
	public void handleContactEvent(UserMessage message, PrivacyList list) {
		int i;
		i = 0;
		if(message instanceof UserAddMessage){
			if(message.getList() == ContactListType.DENY_TYPE){			
				EIMUser user = message.getUser();
			
				List items = list.getItems();
				String userName = user.getName();
				// A matching entry counts only after the contact list is received, so during the
				// initial load the user gets a second entry.
				int userFound = 0;
				for(Object item : items) {
					PrivacyItem privacyItem = (PrivacyItem) item;
					if(userName.equals(privacyItem.getJid())){
						if(session.isContactListReceived())
							userFound = 1;
					}
				}
						
				if(userFound == 0) {
					// The order is one past the highest of the contacts' entries, so it stays unique when an
					// entry was removed, and before the list's closing entry.
					PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid.getValue(), false, nextOrder(items));
					item.setValue(user.getName());
					items.add(item);
				}//if not found
		
				// A directed unavailable presence is sent before the list update, so the denied
				// user stops seeing the owner online.
				PresencePacket packet = new PresencePacket(PresenceType.unavailable);
				packet.setTo(userName);
				session.getConnection().sendPacket((Stanza) packet);
			
				// The deny path passes true here; the removal path passes false.
				session.getPrivacyListManager().updatePrivacyList(list.toString(), items, true, user);
			} else if (message.getList() == ContactListType.PERMIT_TYPE) {
				EIMUser user = message.getUser();
				
				List items = list.getItems();
				String userName = user.getName();
				int userFound = 0;
				
				// An existing list keeps its entries, and the new entry goes after the highest
				// contact order.
				if(items != null) {
					for(Object item : items) {
						PrivacyItem privacyItem = (PrivacyItem) item;
						if(userName.equals(privacyItem.getJid())){
							if(session.isContactListReceived())
								userFound = 1;
						}
					}
					// i is the highest order of the contacts' entries. For a freshly created list it stays 0, so
					// the user's entry gets order 1.
					i = nextOrder(items) - 1;
				} else {
					// A missing list starts with a typeless deny entry at order 5223. Because i
					// stays 0, the user's allow entry gets order 1.
					items = new ArrayList();
					PrivacyItem defaultDenyItem = new PrivacyItem(null, false, 5223);
					items.add(defaultDenyItem);
				}
				
				if(userFound == 0) {
					// Example: contact entries at orders 1 and 3 plus the 5223 catch-all give
					// nextOrder 4, so i is 3 and the new entry gets order 4.
					PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid.getValue(), true, i + 1);
					item.setValue(user.getName());
					items.add(item);
				}//if not found
				
				session.getPrivacyListManager().updatePrivacyList(list.toString(), items, true, user);
			}
		} else if (message instanceof UserRemoveMessage) {
			// Removal works the same for both list types. Every entry whose JID matches is
			// dropped.
			EIMUser user = message.getUser();
			List items = list.getItems();
			// Walks backwards, so removing index j does not shift entries not yet visited.
			for(int j=items.size()-1; j>=0; --j){
				PrivacyItem item = (PrivacyItem)items.get(j);
				if(!(item.getJid() == null)){
					if(item.getJid().equals(user.getName())){
						items.remove(j);
					}
				}
			}
			
			session.getPrivacyListManager().updatePrivacyList(list.toString(), items, false, user);
			
			// Sent after the list update, to grant the removed user a subscription again.
			PresencePacket packet = new PresencePacket(PresenceType.subscribed);
			packet.setTo(user.getName());
			packet.normalize();
			session.getConnection().sendPacket((Stanza) packet);
		} else if (message == null) {
			EIMUser user;
			UidUser ud;
			UidGroup group;
			if(list.toString().equals("Qnext Deny Some")){
				for (final Object item : list.getItems()) {
					// Typeless entries, such as the catch-all deny entry, have no contact and are
					// skipped.
					if (((PrivacyItem) item).getType() == null)
						continue;
					
					ud = session.getFactory().createUidUser(((PrivacyItem) item).getJid());
					user = session.getFactory().createUser(ud);
					group = session.getFactory().getDefaultUidGroup();
					Set set = new HashSet();
					set.add(group);
					// A non-null set makes addUserToGroups also send a subscribe request to each
					// listed user not already pending.
					addUserToGroups(ContactListType.DENY_TYPE, user, set);
				}
			} else if(list.toString().equals("Qnext Permit Some")){
				for (final Object item : list.getItems()) {
					if (((PrivacyItem) item).getType() == null)
						continue;
					
					ud = session.getFactory().createUidUser(((PrivacyItem) item).getJid());
					user = session.getFactory().createUser(ud);
					group = session.getFactory().getDefaultUidGroup();
					Set set = new HashSet();
					set.add(group);
					addUserToGroups(ContactListType.PERMIT_TYPE, user, set);
				}				
			}
		}
	}
	
	/** One past the highest order of the list's contact entries (1 for none). */
	private static int nextOrder(List items) {
		// Starts at 1, so a list with no contact entries gives 1. Entries without a JID are
		// ignored, so the 5223 catch-all never raises the result. Contact orders 2 and 7 give 8.
		int order = 1;
		for (Object item : items) {
			if (((PrivacyItem) item).getJid() != null)
				order = Math.max(order, ((PrivacyItem) item).getOrder() + 1);
		}
		return order;
	}

	public abstract void initialize();
	
	public void sendAvatar(GetDetailsMessage evt) {
		VCardPacket vCard = new VCardPacket();
		
		// A visible contact makes this fetch the owner's vCard with the event attached; otherwise
		// the contact's own vCard is fetched with no event.
		if(session.isContactVisible(evt.getUser())) 
			requestVCard(vCard, null, evt);
		else
			requestVCard(vCard, evt.getUser().getName(), null);		
	}
	
	public void setPrivacyMode(String mode){
		// Matching ignores case. A null mode throws, and an unknown one leaves privacyMode
		// unchanged.
		if(mode.equalsIgnoreCase("Qnext Deny All"))
			privacyMode = PermitMode.DenyAll;
		else if(mode.equalsIgnoreCase("Qnext Deny Some"))
			privacyMode = PermitMode.DenySome;
		else if(mode.equalsIgnoreCase("Qnext Permit All"))
			privacyMode = PermitMode.PermitAll;
		else if(mode.equalsIgnoreCase("Qnext Permit Some"))
			privacyMode = PermitMode.PermitSome;
	}
	
	public void sendContactSync(UserDetailsMessage evt){
		RosterPacket roster = new RosterPacket();
		roster.setType(IQType.SET);

		// The item carries the new alias and the both action, plus every non-default group by
		// name.
		MucItem item = new MucItem(evt.getUser().getName(), evt.getDetailsNew().getAlias());
		item.setAction(RosterAction.both);
		for (final Object g : evt.getGroups()) {
			UidGroup group = (UidGroup) g;
			if (!group.isDefaultGroup())
				item.addGroup(group.getName());
		}
		roster.addItem(item);
		
		roster.setType(IQType.SET);
		// The collector matches any roster SET packet, not this packet's ID, so the next roster
		// push from the server goes to the ContactAddRequest.
		AndFilter filter = new AndFilter(new IQTypeFilter(IQType.SET), new PacketTypeFilter(RosterPacket.class));
        session.getConnection().collectReply(filter).setCollector( 
        		new RequestDispatcher(session, new ContactAddRequest()));
		session.getConnection().sendPacket(roster);
		
	}
}
