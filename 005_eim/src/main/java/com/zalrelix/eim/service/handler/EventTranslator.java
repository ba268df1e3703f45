/*
 * Turns local client actions into outgoing protocol packets and local model events. dispatchEvent
 * picks a handler by the action's runtime type. Each handler builds packets with the shared packet
 * factory and sends them through the session, and many then post a follow-up event back through
 * session.send so the model reflects the change. Group creation and renaming first check existing
 * group names, ignoring case, and post an admin error instead of sending when the name is taken.
 * Contact adds register the action under the packet's request id before the packet is sent.
 */
package com.zalrelix.eim.service.handler;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMObjectFactory;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.PermitMode;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.event.AdminMessageEvent;
import com.zalrelix.eim.model.event.AvatarEvent;
import com.zalrelix.eim.model.event.ContactInfoEvent;
import com.zalrelix.eim.model.event.ContactInviteEvent;
import com.zalrelix.eim.model.event.ContactRemoveEvent;
import com.zalrelix.eim.model.event.AuthMessage;
import com.zalrelix.eim.model.event.DetailsMessage;
import com.zalrelix.eim.model.event.GetDetailsMessage;
import com.zalrelix.eim.model.event.GroupAddCommand;
import com.zalrelix.eim.model.event.GroupContactEvent;
import com.zalrelix.eim.model.event.GroupRemoveCommand;
import com.zalrelix.eim.model.event.GroupRenameCommand;
import com.zalrelix.eim.model.event.NotifyOutgoing;
import com.zalrelix.eim.model.event.PermissionChangeEvent;
import com.zalrelix.eim.model.event.PermitModeMessage;
import com.zalrelix.eim.model.event.PictureChecksumMessage;
import com.zalrelix.eim.model.event.PictureSetMessage;
import com.zalrelix.eim.model.event.SetOwnerDetailsMessage;
import com.zalrelix.eim.model.event.StatusChangeEvent;
import com.zalrelix.eim.model.event.StatusUpdateEvent;
import com.zalrelix.eim.model.event.UserAddMessage;
import com.zalrelix.eim.model.event.UserAddedMessage;
import com.zalrelix.eim.model.event.UserDetailsMessage;
import com.zalrelix.eim.model.event.UserMoveMessage;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.protocol.CommandPacket;
import com.zalrelix.eim.service.protocol.MySpacePacket;
import com.zalrelix.eim.service.protocol.PacketFactory;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.text.IdValidator;

public class EventTranslator {
	/**
	 * Session through which handlers send packets to the server (sendPacket) and post events back
	 * to the local side (send); it also supplies the contact model, user names and the
	 * pending-request table.
	 */
	private MySpaceUserSession session;
	/**
	 * Builds each outgoing packet; handlers only choose which factory method to call and with
	 * which arguments.
	 */
	private PacketFactory packetFactory;

	EventTranslator(MySpaceUserSession session, PacketFactory packetFactory) {
		this.session = session;
		this.packetFactory = packetFactory;
	}

	/*
	 * Routes an action to the handler for its type.
	 */
	void dispatchEvent(Action action) throws MySpaceProtocolException, MySpaceException {
		// Branches are tested in order and the first instanceof match wins, so a type that extends
		// another listed type goes to whichever branch comes first. Owner details and owner
		// picture requests are only logged, AuthMessage and ConferenceRequest throw
		// UnsupportedOperationException, and any other type is logged as a warning with nothing
		// sent.
		if(action instanceof ContactRemoveEvent)
			handleContactRemove((ContactRemoveEvent) action);
		else if(action instanceof StatusChangeEvent)
			handleStatus((StatusChangeEvent) action);
		else if(action instanceof SetOwnerDetailsMessage)
			EIMLogger.getInstance().traceInfo(LogModule.MS,"MySpace does not support setting owner details");
		else if(action instanceof UserDetailsMessage)
			handleContactAdd((UserDetailsMessage) action);
		else if(action instanceof GetDetailsMessage)
			handleOwnerChanged((GetDetailsMessage) action);
		else if(action instanceof NotifyOutgoing)
			handleContactList((NotifyOutgoing) action);
		else if(action instanceof AuthMessage)
			throw new UnsupportedOperationException("MySpace does not support authorization");
		else if(action instanceof AvatarEvent)
			handleAvatar((AvatarEvent) action);
		else if(action instanceof PictureSetMessage)
			EIMLogger.getInstance().traceInfo(LogModule.MS,"MySpace does not support setting owner avatar");
		else if(action instanceof PermitModeMessage)
			handlePermission((PermitModeMessage) action);
		else if(action instanceof GroupAddCommand)
			handleGroupCreate((GroupAddCommand) action);
		else if(action instanceof GroupRemoveCommand)
			handleGroupRemove((GroupRemoveCommand) action);
		else if(action instanceof GroupRenameCommand)
			handleGroupRename((GroupRenameCommand) action);
		else if(action instanceof UserAddMessage)
			handleContactStatus((UserAddMessage) action);
		else if(action instanceof UserMoveMessage)
			handleContactMove((UserMoveMessage) action);
		else if(action instanceof ContactInviteEvent)
			handleContactInvite((ContactInviteEvent) action);
		else if(action instanceof ConferenceRequest)
			handleUnimplemented((ConferenceRequest) action);
		else
			EIMLogger.getInstance().traceWarn(LogModule.MS,"Not implemented handling event " + action.getClass());
	}

	/** Sends the text of the message to the user. */
	private void handleContactRemove(ContactRemoveEvent contactRemove) throws MySpaceProtocolException,
			MySpaceException {
		UidUser uidUser = contactRemove.getUser();
		// The recipient is addressed by the user's name and only the message text is sent; nothing
		// is posted back to the session.
		MySpacePacket packet = packetFactory.instantMessage(uidUser.getName(), contactRemove.getMessage().getText());
		session.sendPacket(packet);
	}

	/** Status change: sends the status code and status text packets, then reports the update. */
	private void handleStatus(StatusChangeEvent statusChange) throws MySpaceProtocolException {
		// May be null; in that case a null text is still passed to setStatusText below rather than
		// skipping that packet.
		StatusMessage message = statusChange.getStatus().getMessage();

		// 0. Get status code
		int status = stateToCode(statusChange.getStatus().getStateInt());

		// 1. Send status code (int)
		MySpacePacket statusPacket = packetFactory.statusPacket(status);
		// The code packet goes out before the text packet, and both go out before the
		// StatusUpdateEvent, so the local update is posted only after both sends return without
		// throwing.
		session.sendPacket(statusPacket);

		// 2. status message
		String text = message != null ? message.getText() : null;
		MySpacePacket textPacket = packetFactory.setStatusText(text);
		session.sendPacket(textPacket);

		StatusUpdateEvent statusUpdate = new StatusUpdateEvent(statusChange.getStatus());
		session.send(statusUpdate);
	}

	private void handleContactAdd(UserDetailsMessage userDetails) throws MySpaceProtocolException {
		UidUser uidUser = userDetails.getUser();
		try {
			// Uses the first group the model returns for the user, so the user must already belong
			// to a group; the contact is sent to that same group together with the new alias.
			UidGroup uidGroup = (UidGroup) session.getModel().getGroupsOfUser(uidUser).iterator().next();
			String alias = userDetails.getDetailsNew().getAlias();
			String name = uidUser.getName();

			// A null alias is sent as an empty string, but the local DetailsMessage below is still
			// built from the original, possibly null, alias.
			MySpacePacket packet = packetFactory.addContactToGroup(name, uidGroup.getName(),
				alias != null ? alias : "", -1);
			session.sendPacket(packet);

			DetailsMessage details = new DetailsMessage(userDetails.getUser(),
					EIMDetailsUser.createDetailsAlias(alias), 2, false);
			session.send(details);
		} catch (EIMExceptionContainer ex) {
			// The exception is logged as a warning and not rethrown, so the caller treats the
			// action as handled.
			EIMLogger.getInstance().traceWarn(LogModule.MSN, ex.getMessage());
		}
	}

	private void handleOwnerChanged(GetDetailsMessage getDetails) throws MySpaceProtocolException {
		UidUser uidUser = getDetails.getUser();
		// The request counts as the owner's when its name equals the session's identification
		// name. In that case the session's own user name is sent with the owner flag true; any
		// other user is sent by its own name with the flag false.
		boolean isOwner = session.getIdentification().getName().equals(uidUser.getName());
		String id = isOwner ? session.getUserName() : uidUser.getName();

		MySpacePacket packet = packetFactory.addUserToList(id, isOwner);
		session.sendPacket(packet);
	}

	/** Sends typing notices and zaps. */
	private void handleContactList(NotifyOutgoing notify) throws MySpaceProtocolException,
			MySpaceException {
		MySpacePacket packet = null;
		// Type 1 sends a typing-started notice, 2 a typing-stopped notice and 3 a zap to the
		// target user; any other type leaves packet null and nothing is sent.
		switch(notify.getType()) {
			case 1:
				packet = packetFactory.typingNotice(notify.getUserTo().getName(), true);
				break;
			case 2:
				packet = packetFactory.typingNotice(notify.getUserTo().getName(), false);
				break;
			case 3:
				packet = packetFactory.zapPacket(notify.getUserTo().getName());
		}

		if(null != packet)
			session.sendPacket(packet);
	}

	private void handleAvatar(AvatarEvent avatar) {
		UidUser uidUser = avatar.getUser();
		EIMChecksum checksum = avatar.getAttributes().getChecksum();

		// A null checksum means the user has no picture, so a PictureChecksumMessage with a null
		// checksum is posted at once, without a user for the owner. Otherwise the picture manager
		// downloads the picture matching the checksum.
		if(null == checksum)
			// no avatar
			session.send(avatar.isOwner() ? new PictureChecksumMessage(null)
					: new PictureChecksumMessage(uidUser, null));
		else
			// forward
			session.getPictureManager().download(avatar.isOwner(), uidUser, checksum);
	}

	private void handlePermission(PermitModeMessage permitMode) throws MySpaceProtocolException {
		int permission = 0;
		PermitMode mode = permitMode.getPermitMode();
		// Only PermitSome and DenyAll map to 1; every other mode sends 0, and the same value is
		// passed for both privacy arguments before the PermissionChangeEvent is posted.
		if(mode == PermitMode.PermitSome || mode == PermitMode.DenyAll)
			permission = 1;

		session.setPrivacy(permission, permission, true);

		PermissionChangeEvent permissionChange = new PermissionChangeEvent(mode);
		session.send(permissionChange);
	}

	private void handleGroupCreate(GroupAddCommand groupAdd) throws MySpaceProtocolException {
		/*
		 * Creates the group unless one with that name already exists.
		 */
		UidGroup uidGroup = groupAdd.getGroup();
		// When the name is taken, isGroupNameAvailable has already posted an admin error, and no
		// packet is sent.
		if(isGroupNameAvailable(uidGroup)) {
			MySpacePacket packet = packetFactory.createGroup(uidGroup.getName());
			session.sendPacket(packet);
		}
	}

	private void handleGroupRemove(GroupRemoveCommand groupRemove) throws MySpaceProtocolException {
		UidGroup uidGroup = groupRemove.getGroup();
		// The server-side group is addressed by getNameAlternative rather than getName, as is the
		// old group in handleGroupRename.
		MySpacePacket packet = packetFactory.deleteGroup(uidGroup.getNameAlternative());
		session.sendPacket(packet);
	}

	private void handleGroupRename(GroupRenameCommand groupRename) throws MySpaceProtocolException {
		UidGroup oldGroup = groupRename.getGroup();
		UidGroup newGroup = groupRename.getNewGroup();

		// Only the new name is checked; if any group already has it, ignoring case, the rename
		// packet is not sent.
		if(isGroupNameAvailable(newGroup)) {
			MySpacePacket packet = packetFactory.renameGroup(oldGroup.getNameAlternative(), newGroup.getName());
			session.sendPacket(packet);
		}
	}

	private void handleContactStatus(UserAddMessage userAdd) throws MySpaceProtocolException {
		ContactListType contactListType = userAdd.getList();
		UidUser uid = userAdd.getUser().getUid();
		String name = uid.getName();

		// A contact not yet on the main list is added whatever list the message names; for a
		// contact already on it, the list type matters and only DENY_TYPE is acted on.
		if(!session.getModel().isUserInGroup(uid, ContactListType.MAIN_TYPE))
			/*
			 * Contact not yet on the main list: the request id of the packet
			 * is registered with the action before sending.
			 */
			if(IdValidator.isValid(name) && !session.getUserName().equals(name)) {
				MySpacePacket packetFL = packetFactory.addUserToList(name, false);
				// The cast requires the factory to return a CommandPacket here; the packet's
				// request id keys this UserAddMessage in the session's pending requests.
				session.putPendingRequest(((CommandPacket) packetFL).getRid(), userAdd);
				session.sendPacket(packetFL);

			} else {
				MySpacePacket packet = packetFactory.setMailAddress(name);
				session.putPendingRequest(((CommandPacket) packet).getRid(), userAdd);
				session.sendPacket(packet);
			}

		else if(contactListType == ContactListType.DENY_TYPE) {
			try {
				// Moves a blocked contact back to the main list, reusing the contact's first model
				// group as the target group.
				UidGroup uidGroup = (UidGroup) session.getModel().getGroupsOfUser(uid).iterator().next();

				// request subscription
				MySpacePacket packetSubscription = packetFactory.requestSubscription(name);
				session.sendPacket(packetSubscription);

				MySpacePacket packet = packetFactory.unblockContact(name);
				session.sendPacket(packet);
				MySpacePacket packet1 = packetFactory.addContactToGroup(name, uidGroup.getName(), null, 2);
				session.sendPacket(packet1);

				ContactInfoEvent contactInfo = new ContactInfoEvent(ContactListType.MAIN_TYPE, uid,uidGroup);
				session.send(contactInfo);

				UserAddedMessage userAdded = new UserAddedMessage(ContactListType.DENY_TYPE,
						userAdd.getUser(), LengthLimitValidator.getInstance().getDefaultUidGroup());
				session.send(userAdded);

			} catch(EIMExceptionContainer ex) {
				EIMLogger.getInstance().traceWarn(LogModule.MSN, ex.getMessage());
			}
		}
	}

	/* Send MoveContact packet. */
	private void handleContactMove(UserMoveMessage userMove) throws MySpaceProtocolException {
		// The packet names only the target group; the source group appears only in the local
		// GroupContactEvent that follows.
		MySpacePacket packet = packetFactory.addContactToGroup(userMove.getUser().getName(), userMove
				.getGroupTo().getName(), null, -1);
		session.sendPacket(packet);

		// model group change
		GroupContactEvent groupContact = new GroupContactEvent(ContactListType.MAIN_TYPE,
				userMove.getUser().getUid(), userMove.getGroup(), userMove.getGroupTo());
		session.send(groupContact);
	}

	/** Adds and blocks the contact, requesting a subscription first for the main list. */
	private void handleContactInvite(ContactInviteEvent invite) throws MySpaceProtocolException {
		ContactListType contactListType = invite.getList();
		String name = invite.getUser().getUid().getName();

		// request subscription only for the main list
		if(contactListType == ContactListType.MAIN_TYPE) {
			MySpacePacket packet = packetFactory.requestSubscription(name);
			session.sendPacket(packet);
		}

		MySpacePacket packet = packetFactory.addContact(name);
		session.sendPacket(packet);

		// The block-list packet follows addContact for every invite, whatever its list type.
		MySpacePacket packet1 = packetFactory.setBlockList(name);
		session.sendPacket(packet1);

		// The event carries the invite's own list type and group, not a fixed MAIN_TYPE.
		ContactInfoEvent contactInfo = new ContactInfoEvent(contactListType, invite
				.getUser().getUid(), invite.getGroup());
		session.send(contactInfo);
	}

	/* Not implemented yet */
	private void handleUnimplemented(ConferenceRequest request) {
		throw new UnsupportedOperationException("Not implemented");
	}

	private UidGroup findGroupByName(String name) {
		// Compares ignoring case, so an existing group "Friends" matches a requested "friends";
		// returns null when no group matches.
		for(UidGroup uidGroup : session.getModel().getGroupUids())
			if(name.equalsIgnoreCase(uidGroup.getName()))
				return uidGroup;

		return null;
	}

	/*
	 * Group name must be available to avoid double group name.
	 */
	private boolean isGroupNameAvailable(UidGroup group) throws MySpaceProtocolException {
		UidGroup uidGroup = findGroupByName(group.getName());

		if(null != uidGroup) {
			// Reports the clash to the local side instead of throwing; the text includes the
			// existing group's string form, and callers send nothing when this returns false.
			AdminMessageEvent adminMessage = new AdminMessageEvent(99, IMessage.Reason.CL_CONTACT_LIST_ERROR,
					"There is already a group called " + uidGroup); //$NON-NLS-1$
			session.send(adminMessage);
			return false;
		}

		return true;
	}

	private int stateToCode(EIMState state) {
		// Offline and invisible give 0, online and free-to-chat give 1, idle gives 2, and every
		// busy or away state gives 5; for example AWAY gives 5, the same code as BUSY.
		switch(state) {
			case OFFLINE:
			case INVISIBLE:
				return 0;

			case ONLINE:
			case FREE_TO_CHAT:
				return 1;

			case BRB:
			case BUSY:
			case DND:
			case ONPHONE:
			case OCCUPIED:
				return 5;

			case IDLE:
				return 2;

			case NA:
			case AWAY:
			case ATLUNCH:
			case CUSTOM_AWAY:
			case NOT_AT_DESK:
			case NOT_AT_HOME:
			case NOT_IN_OFFICE:
			case ON_VACATION:
			case STEPPED_OUT:
				return 5;
		}

		// Reached only for a state that none of the cases above lists.
		throw new IllegalArgumentException("status");
	}
}
