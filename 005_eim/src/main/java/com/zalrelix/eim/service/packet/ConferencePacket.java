package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPairs;

import java.util.Set;

final class ConferencePacket extends ActionPacket
{
	private ConferencePacket(long sequence, MessageType action, PacketPairs payload)
	{
		super(sequence, action, PresenceState.AVAILABLE, payload);
	}

	/**
	 * Capacity is the fixed pair count plus the size of each non-null set. For example, 7 fixed
	 * pairs, 3 participants and 2 invitees give 12.
	 */
	private static final PacketPairs createPayload(
			int commCount, Set<UserUid> first, Set<UserUid> second)
	{
		int count = commCount;
		if (null != first)
			count += first.size();
		if (null != second)
			count += second.size();
		return(createPairList(count));
	}

	// Adds every user except the given one under the given key
	private static final void addUsers(
			PacketPairs pairs, UserUid exception, Set<UserUid> users, int key)
	{
		// A null or empty set adds nothing. A null exception keeps every user.
		if (null != users && 0 < users.size())
		{
			for (UserUid user : users)
			{
				if (null == exception || false == exception.equals(user))
					pairs.addUidPair(key, user);
			}
		}
	}

	/**
	 * inviteUser must be non-empty, or IllegalArgumentException is thrown. On the initial invite
	 * the existing participants are neither counted nor sent, invitees go under 52 instead of 51,
	 * and the login user is also sent under 50.
	 */
	static final ActionPacket createInvite(long sequence,
			UserUid loginUser, ConferenceUid conferenceUid, boolean isInitial, 
			String subject,
			Set<UserUid> imUsers, Set<UserUid> inviteUser, String text)
	{
		if (inviteUser.size() <= 0)
			throw new IllegalArgumentException("Empty list with invite users");

		PacketPairs payload = createPayload(7, (true == isInitial ? null: imUsers), inviteUser);

		// User login
		payload.addUidPair(1, loginUser);

		if (true == isInitial)
			payload.addUidPair(50, loginUser);

		payload.addStatusPair(57, conferenceUid);

		if (null == text)
			text = "";
		payload.addPair(58, text);

		payload.addBooleanPair(97, true);

		// Conference title
		if (null != subject)
			payload.addPair(233, subject);

		// Users to invite
		addUsers(payload, loginUser, inviteUser, (true == isInitial ? 52 : 51));

		// Existing participants
		if (false == isInitial)
		{
			addUsers(payload, loginUser, imUsers, 53);
		}

		// Key 13 is always sent as 0, after all user pairs.
		payload.addIntPair(13, 0);
		return(new ConferencePacket(
				sequence, (true == isInitial ? MessageType.CONFERENCE_INVITE
				: MessageType.CONFERENCE_ADD_INVITE), payload));
	}

	static final ActionPacket createLogin(long sequence,
			UserUid loginUser, ConferenceUid conferenceUid, Set<UserUid> imUsers, Set<UserUid> inviteUser)
	{
		PacketPairs payload = createPayload(2, imUsers, inviteUser);

		// User login
		payload.addUidPair(1, loginUser);

		payload.addStatusPair(57, conferenceUid);

		// Existing participants are all listed under key 3 with no exception, while invitees under
		// the same key skip the login user.
		addUsers(payload, null, imUsers, 3);

		addUsers(payload, loginUser, inviteUser, 3);

		return(new ConferencePacket(sequence, MessageType.CONFERENCE_LOGIN, payload));
	}

	static final ActionPacket createDecline(long sequence,
			UserUid loginUser, ConferenceUid conferenceUid, Set<UserUid> imUsers, Set<UserUid> declineUsers, String text)
	{

		PacketPairs payload = createPayload(4, imUsers, declineUsers);

		// User login
		payload.addUidPair(1, loginUser);

		payload.addStatusPair(57, conferenceUid);

		// Others
		addUsers(payload, loginUser, imUsers, 3);
		addUsers(payload, loginUser, declineUsers, 3);

		if (null == text)
			text = "";

		// Decline message
		payload.addPair(14, text);
		// The decline text is sent under key 97 as well as key 14.
		payload.addPair(97, text);
		return(new ConferencePacket(sequence, MessageType.CONFERENCE_DECLINE, payload));
	}

	static final ActionPacket createMessage(long sequence,
			UserUid loginUser, ConferenceUid conferenceUid, Set<UserUid> usersHim, String message)
	{
		// Check input
		if (null == message)
			throw new NullPointerException("text");

		if (null == usersHim)
			throw new NullPointerException("listUidParticipant");

		// Exclude me from party
		usersHim.remove(loginUser);

		if (usersHim.size() <= 0)
			throw new IllegalArgumentException("empty list with participants");

		// Create payload
		PacketPairs payload = createPayload(4, usersHim, null);

		// User login
		payload.addUidPair(1, loginUser);

		payload.addStatusPair(57, conferenceUid);

		// Participants
		addUsers(payload, loginUser, usersHim, 53);

		payload.addBooleanPair(97, true);

		// Message
		payload.addPair(14, message);

		return(new ConferencePacket(sequence, MessageType.CONFERENCE_MESSAGE, payload));
	}

	/**
	 * With logoutAll only the login and conference pairs are sent, and usersMe is never read.
	 */
	static final ActionPacket createLogout(long sequence,
			UserUid loginUser, ConferenceUid conferenceUid, Set<UserUid> usersHim, Set<UserUid> usersMe, 
			boolean logoutAll)
	{
		// Create payload
		PacketPairs payload = createPayload(2, (true == logoutAll ? null : usersHim), null);

		// User login
		payload.addUidPair(1, loginUser);

		payload.addStatusPair(57, conferenceUid);

		// Others
		if (false == logoutAll)
		{
			addUsers(payload, loginUser, usersHim, 3);
		}

		return(new ConferencePacket(sequence, MessageType.CONFERENCE_LOGOUT, payload));
	}
}
