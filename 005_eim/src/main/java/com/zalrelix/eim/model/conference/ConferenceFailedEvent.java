/*
 * Incoming event saying a conference failed, with a required non-null reason and no attributes.
 * ConferenceManipulator removes the conference on it and passes the reason to its listeners as a
 * system event.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.conference.EIMReasonConference;

public class ConferenceFailedEvent extends Conference
	{
	private final EIMReasonConference	reason;
	
	public ConferenceFailedEvent (final ConferenceUid uidConference, final EIMReasonConference reason)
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
		return "-> Conference Failed: " + super.toString () + ", reason=" + reason;
		}
	
	}
