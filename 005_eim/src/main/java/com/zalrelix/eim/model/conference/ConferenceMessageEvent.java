/*
 * Incoming chat message in a conference: a StatusMessage body and the sending user. Both are
 * required non-null and checked after the base constructor runs; no attributes are passed to the
 * base.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.StatusMessage;

public class ConferenceMessageEvent extends Conference
	{
	
	private final StatusMessage		message;
	private final UidUser			userFrom;
	
	public ConferenceMessageEvent (final ConferenceUid uidConference, final StatusMessage body, final UidUser uidUserFrom)
			throws NullPointerException
		{
		super (uidConference, null);
		if (null == body)
			throw new NullPointerException ("message");
		if (null == uidUserFrom)
			throw new NullPointerException ("uidUserFrom");
		this.message = body;
		this.userFrom = uidUserFrom;
		}
	
	public StatusMessage getMessage ()
		{
		return message;
		}
	
	public UidUser getUserFrom ()
		{
		return userFrom;
		}
	
	@Override
	public String toString ()
		{
		return "-> Conference Message: " + super.toString () + ", from=" + userFrom + ", message=" + message;
		}
	
	}
