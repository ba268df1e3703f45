/*
 * Outgoing request to leave a conference, with its participants and an optional set of invited
 * users. It is the only request type ConferenceManipulator still sends while in the disconnecting
 * state.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.model.UidUser;

import java.util.Set;

public final class ConferenceLeaveRequest extends ConferenceRequest
	{
	private final Set<UidUser> invitedUsers;
	
	public ConferenceLeaveRequest (final ConferenceUid uidConference, final ConferenceAttributes property,
			final Set uidParticipants, final Set listUidInvited)
		{
		super (uidConference, property, uidParticipants);
		this.invitedUsers = listUidInvited;
		}
	
	public Set<UidUser> getInvitedUsers ()
		{
		return invitedUsers;
		}
	
	@Override
	public String toString ()
		{
		// The invited set is appended only when it is non-null and non-empty.
		return "<- Conference Disconnect: " + super.toString ()
				+ (null != invitedUsers && invitedUsers.size () > 0 ? DbgEx.toString (", listUidInvited", invitedUsers, 0) : "");
		}
	
	}
