/*
 * Incoming event saying a conference was disconnected, with a reason that must not be null and no
 * attributes. ConferenceManipulator removes the conference after it without notifying its
 * listeners.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.conference.EIMReasonConference;

public class ConferenceDisconnectEvent extends Conference
	{
	private final EIMReasonConference	reason;
	
	public ConferenceDisconnectEvent (final ConferenceUid uidConference, final EIMReasonConference reason)
			throws NullPointerException
		{
		super (uidConference, null);
		if (null == reason)
			throw new NullPointerException ("reason");
		this.reason = reason;
		}
	
	public EIMReasonConference getReason ()
		{
		return reason;
		}
	
	@Override
	public String toString ()
		{
		return "-> Conference Disconnect: " + super.toString () + ", reason=" + reason;
		}
	}
