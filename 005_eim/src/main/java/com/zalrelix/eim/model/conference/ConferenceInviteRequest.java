/*
 * Outgoing request to invite more users into a conference, carrying the current participants, the
 * set of invited users and an optional message.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.StatusMessage;

import java.util.Set;

public final class ConferenceInviteRequest extends ConferenceRequest
	{
	private final Set<UidUser>	invitedUsers;
	private final StatusMessage		message;

	public ConferenceInviteRequest (final ConferenceUid uidConference, final ConferenceAttributes property,
			final Set uidParticipants, final Set listUsername, final StatusMessage message)
		{
		super (uidConference, property, uidParticipants);
		// A null or empty invited set is refused here; the base constructor has already refused a
		// null uid or participant set.
		if (null == listUsername || listUsername.size () <= 0)
			throw new IllegalArgumentException ("Invalid list with invited users");
		this.invitedUsers = (Set<UidUser>) listUsername;
		this.message = message;
		}

	public Set<UidUser> getInvitedUsers ()
		{
		return invitedUsers;
		}

	public StatusMessage getMessage ()
		{
		return message;
		}

	@Override
	public String toString ()
		{
		return "<- Conference Invite: message=" + message + DbgEx.toString (", listInvite:", invitedUsers, 0) + ", "
				+ super.toString ();
		}

	}
