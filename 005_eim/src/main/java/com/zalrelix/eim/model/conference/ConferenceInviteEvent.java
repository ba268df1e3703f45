/*
 * Incoming invitation to a conference that names the inviter, the users already in it, optionally
 * the users still being invited, a message and an auto-accept flag. The two shorter constructors
 * chain to the full one and fill in no invited set and false for auto-accept.
 * ConferenceManipulator adds an invited conference entry when it receives one. When the service
 * lacks invite support, ConferenceManipulator builds one from a connect notice instead.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.StatusMessage;

import java.util.Set;

public final class ConferenceInviteEvent extends Conference
	{
	private final UidUser			inviter;
	private final Set<UidUser>	participants;
	private final Set<UidUser>	invitedUsers;
	private final StatusMessage		message;
	private final boolean			autoAccept;
	
	public ConferenceInviteEvent (final ConferenceUid uidConference, final ConferenceAttributes property,
			final UidUser uidUserInviter, final Set listParticipant, final StatusMessage message)
			throws NullPointerException
		{
		this (uidConference, property, uidUserInviter, listParticipant, message, false);
		}
	
	public ConferenceInviteEvent (final ConferenceUid uidConference, final ConferenceAttributes property,
			final UidUser uidUserInviter, final Set listParticipant, final StatusMessage message, final boolean autoAccept)
			throws NullPointerException
		{
		this (uidConference, property, uidUserInviter, listParticipant, null, message, autoAccept);
		}
	
	/**
	 * Rejects a null inviter. When both sets are given, it also rejects any participant that is in
	 * the invited set; for example, participants {a, b} and invited {b, c} throws on b. Either set
	 * may be null. Both are stored as the passed references through unchecked casts.
	 */
	public ConferenceInviteEvent (final ConferenceUid uidConference, final ConferenceAttributes property,
			final UidUser uidUserInviter, final Set listParticipant, final Set listUsername, final StatusMessage message,
			final boolean autoAccept) throws NullPointerException, IllegalArgumentException
		{
		super (uidConference, property);
		if (null == uidUserInviter)
			throw new NullPointerException ("uidUserInviter");
		if (null != listParticipant && null != listUsername)
			for (final Object obj : listParticipant)
				{
				final UidUser participant = (UidUser) obj;
				if (listUsername.contains (participant))
					throw new IllegalArgumentException ("Participant is in invite list " + participant);
				}
		this.inviter = uidUserInviter;
		this.participants = (Set<UidUser>) listParticipant;
		this.invitedUsers = (Set<UidUser>)listUsername;
		this.message = message;
		this.autoAccept = autoAccept;
		}
	
	public UidUser getInviter ()
		{
		return inviter;
		}
	
	public Set<UidUser> getParticipants ()
		{
		return participants;
		}
	
	public Set<UidUser> getInvitedUsers ()
		{
		return invitedUsers;
		}
	
	public StatusMessage getMessage ()
		{
		return message;
		}
		
	public boolean getAutoAccept ()
		{
		return autoAccept;
		}
		
	@Override
	public String toString ()
		{
		return "-> Conference Invite: " + super.toString () + ", uidUserInviter=" + inviter + ", message="
				+ message
				+ (null != participants ? DbgEx.toString (", listParticipant:", participants, 0) : "")
				+ (null != invitedUsers ? DbgEx.toString (", listInvited:", invitedUsers, 0) : "");
		}
	}
