/*
 * Turns an inbound add-contact or remove-contact packet into an immutable event. parse walks the
 * packet's key/value pairs once and fills in the contact, group, user string, protocol, result
 * code and authorized flag, then builds the event. The numeric result code drives both isSuccess
 * and the reason mapping in toServerError. getErrorMessage is only valid once isSuccess has
 * returned false.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPair;

import java.util.Enumeration;

public final class ContactAction extends SessionEvent implements HasRecipient
{
	static final int UNKNOWN_RESULT = -1;
	static final int OK_RESULT = 0;
	static final int ALREADY_IN_GROUP = 2;
	static final int INVALID_USER = 3;

	private final UserUid user;
	private final UserUid contact;
	private final UidGroup group;
	private final int result;
	private final int authorized;

	private ContactAction(InboundPacket packet,
			int result, UserUid user, UserUid contact, UidGroup group, int authorized)
	{
		// toPacketType throws IllegalArgumentException for any action other than ADDBUDDY or
		// REMBUDDY, so construction fails before the superclass ever sees such a packet.
		super(toPacketType(packet.getAction()), packet);
		this.user = user;
		this.contact = contact;
		this.group = group;
		this.result = result;
		this.authorized = authorized;
	}

	@Override
	boolean isSupportedAction(MessageType action)
	{
		return( MessageType.ADDBUDDY == action ||
				MessageType.REMBUDDY == action);
	}

	public final UserUid getUser()
	{
		return(user);
	}

	public UserUid getRecipient()
	{
		return(contact);
	}

	public final UidGroup getGroup()
	{
		return(group);
	}

	public final String getErrorMessage()
	{
		// Callers must check isSuccess first, because asking for a message on a successful action
		// throws.
		if (true == isSuccess())
			throw new IllegalStateException("Not error");
		return("Cannot perform "+getEvent()+" for user '"+getUser()+
				"' and group '"+getGroup()+"' ServerError='"+getServerError().toString()+"' ["+result+']');
	}

	public final IMessage.Reason getServerError()
	{
		return(toServerError(result));
	}

	static final IMessage.Reason toServerError(int responseCode)
	{
		// Example: code 2 maps to the already-or-not-in-group reason and code 3 to invalid user,
		// while 0, -1 and every other code fall through to the generic contact-list error.
		switch(responseCode)
		{
		case ALREADY_IN_GROUP:
			return(IMessage.Reason.CL_USER_ALREADY_OR_NOT_IN_GROUP);

		case INVALID_USER:
			return(IMessage.Reason.CL_INVALID_USER);
		}
		return(IMessage.Reason.CL_CONTACT_LIST_ERROR);
	}

	// Adding a user who is already in the group also counts as success
	public final boolean isSuccess()
	{
		// A null user or group makes even a zero result count as failure; for example, result 0 in
		// a packet with no key-65 pair yields false.
		return( ( OK_RESULT == result ||
				  ( ALREADY_IN_GROUP == result && getAction() == MessageType.ADDBUDDY ) ) &&
				
				null != user &&
				null != group);
	}

	public final int getAuthorized()
	{
		return authorized;
	}

	@Override
	public String toString()
	{
		return(super.toString()+"\nuser="+user+
				", group='"+group+'\''+
				", result="+result + 
				", authorized="+authorized);
	}

	private static final PacketType toPacketType(MessageType action)
	{
		switch (action)
		{
		case ADDBUDDY:
			return(PacketType.ContactAdd);

		case REMBUDDY:
			return(PacketType.ContactRemove);

		default:
			throw new IllegalArgumentException("Invalid action: "+action);
		}
	}

	static SessionEvent parse(InboundPacket packet, IdentityManager identityManager)
	{
		String user = null;
		// The protocol starts at the manager's fallback and only key 241 overrides it. It is
		// applied to the user string after the loop, so the order of the pairs does not matter.
		int protocol = identityManager.getFallbackProtocolCode();
		UserUid contact = null;
		UidGroup group = null;
		// Result and authorized stay -1 when their pairs are missing, and isSuccess treats -1 as
		// failure.
		int result = -1;
		int authorized = -1;

		for (Enumeration<PacketPair> e = packet.getPairs(); e.hasMoreElements();)
		{
			PacketPair pair = e.nextElement();

			switch (pair.getKey())
			{
			case 1:
				contact = identityManager.parseOwnerUidOr(pair.getValue(), contact);
				break;

			case 65:
				group = identityManager.createUidGroupOr(pair.getValue(), group);
				break;

			case 7:
				user = pair.getValue();
				break;

			case 241:
				protocol = pair.getIntValueOr(protocol);
				break;

			case 66:
				result = pair.getIntValueOr(-1);
				break;

			case 223:
				authorized = pair.getIntValueOr(-1);
				break;

			default:
				if (true == logParseUnused)
				{
					logUnusedPair(packet.getAction(), pair);
				}
			}
		}

		// null is given as the default, so the user can be null when no key-7 pair arrived, and
		// isSuccess then reports failure.
		UserUid uidUser = identityManager.parseUidOrDefault(user, protocol, null);
		return(new ContactAction(packet, result, uidUser, contact, group, authorized));
	}
}
