/*
 * Maps the wire strings of notification kinds to enum constants. fromString checks the constants
 * in declaration order and accepts either an exact match or a string that starts with a constant's
 * value, logging a warning in the second case. It throws TransportException for null or unmatched
 * input.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.session.TransportException;

public enum NotifyKind
{
	// TYPING
	Typing("TYPING"),
	// WEBCAMINVITE
	WebCamInvite("WEBCAMINVITE");

	private final String value;

	private NotifyKind(String value)
	{
		this.value = value;
	}

	String getValue()
	{
		return(value);
	}

	static final NotifyKind fromString(String value) throws TransportException
	{
		if (null == value)
			throw new TransportException("Null notify kind");

		for (NotifyKind kind : NotifyKind.values())
		{
			if (true == value.equals(kind.value))
			{
				return(kind);
			}
			else if (true == value.startsWith(kind.value))
			{
				// Accept a known kind followed by extra characters
				EIMLogger
					.getInstance()
					.traceWarn(LogModule.YIM_PROTO, "Invalid typing service: "+kind);
				return(kind);
			}
		}
		// Example: "TYPINGX" resolves to Typing with a warning, while "TYP" matches no constant
		// and reaches this throw.
		throw new TransportException("Invalid notify kind: "+value);
	}
}
