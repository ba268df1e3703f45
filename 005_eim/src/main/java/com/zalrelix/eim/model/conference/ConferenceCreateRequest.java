/*
 * Outgoing request for a new conference with the given uid, title and optional password; the base
 * gets no attributes and an empty participant set.
 */
package com.zalrelix.eim.model.conference;

public final class ConferenceCreateRequest extends ConferenceRequest
	{
	private final String	title;
	private final char[]	password;

	public ConferenceCreateRequest (final ConferenceUid uidConference, final String title, final char[] password)
		{
		super (uidConference, null, ConferenceRequest.EMPTY_UIDS);
		this.title = title;
		this.password = password;
		}

	public String getTitle ()
		{
		return title;
		}

	public char[] getPassword ()
		{
		return password;
		}

	@Override
	public String toString ()
		{
		// Shows only whether a password exists, never its characters.
		return "<- Conference Create: " + super.toString () + ", title='" + title + "', hasPassword="
				+ (null != password);
		}
	}
