/*
 * Outgoing request to join an existing conference by uid, with an optional password; the base gets
 * no attributes and an empty participant set.
 */
package com.zalrelix.eim.model.conference;

public final class ConferenceConnectRequest extends ConferenceRequest
	{
	private final char[] password;

	public ConferenceConnectRequest (final ConferenceUid uidConference, final char[] password)
		{
		super (uidConference, null, ConferenceRequest.EMPTY_UIDS);
		this.password = password;
		}

	public char[] getPassword ()
		{
		return password;
		}

	@Override
	public String toString ()
		{
		return "<- Conference Connect: " + super.toString () + ", hasPassword=" + (null != password);
		}
	}
