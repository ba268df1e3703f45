/*
 * Incoming system-level conference event that carries a numeric code and an optional message body;
 * the code is limited to the two constants declared here.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.model.StatusMessage;

public class ConferenceSystemErrorEvent extends Conference
	{
	public static final int	SYSTEM_CODE_FIRST	= 0;
	public static final int	SYSTEM_CODE_SECOND	= 1;
	
	private final StatusMessage	bodyMessage;
	private final int				systemCode;
	
	public ConferenceSystemErrorEvent (final ConferenceUid uidConference, final int systemCode, final StatusMessage body)
			throws NullPointerException
		{
		super (uidConference, null);
		checkSystemCode (systemCode);
		this.systemCode = systemCode;
		this.bodyMessage = body;
		}
	
	/**
	 * Accepts 0 and 1 and throws IllegalArgumentException for any other value, such as 2 or -1. It
	 * runs before any field is assigned.
	 */
	private static void checkSystemCode (final int systemCode)
		{
		switch (systemCode)
			{
			case SYSTEM_CODE_FIRST:
			case SYSTEM_CODE_SECOND:
				return;
			default:
				throw new IllegalArgumentException ("systemCode");
			}
		}
	
	public int getSystemCode ()
		{
		return systemCode;
		}
	
	public StatusMessage getBodyMessage ()
		{
		return bodyMessage;
		}
	
	@Override
	public String toString ()
		{
		return "-> Conference Failed: " + super.toString () + ", systemCode=" + systemCode + ", bodyMessage="
				+ bodyMessage;
		}
	
	}
