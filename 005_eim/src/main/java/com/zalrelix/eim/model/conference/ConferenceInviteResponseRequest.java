/*
 * Outgoing answer to an invitation, either accept or reject, with an optional message and an
 * optional invited set next to the participants held by the base.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.StatusMessage;

import java.util.Set;

public final class ConferenceInviteResponseRequest extends ConferenceRequest
	{
	private final Set<UidUser>	invitedUsers;
	/**
	 * When false, ConferenceManipulator.sendEvent drops the local conference entry after the send
	 * attempt, even if the sender threw.
	 */
	private final boolean			accepted;
	private final StatusMessage		message;

	public ConferenceInviteResponseRequest (final ConferenceUid uidConference, final ConferenceAttributes property,
			final Set uidParticipants, final Set uidInvited, final StatusMessage message, final boolean accepted)
		{
		super (uidConference, property, uidParticipants);
		// Stored without a null check, so toString tests it for null before printing.
		this.invitedUsers = (Set<UidUser>) uidInvited;
		this.accepted = accepted;
		this.message = message;
		}

	public boolean getAccepted ()
		{
		return accepted;
		}

	public StatusMessage getMessage ()
		{
		return message;
		}

	public Set<UidUser> getInvitedUsers ()
		{
		return invitedUsers;
		}

	@Override
	public String toString ()
		{
		return "<- Response Invite: " + (accepted ? "Accept" : "Reject") + ", message=" + message + ", "
				+ super.toString () + (null != invitedUsers ? DbgEx.toString (", listInvited=", invitedUsers, 0) : "");
		}

	}
