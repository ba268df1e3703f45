/*
 * A transport exception whose message names the given MessageType as an unused action.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;

public final class UnusedActionException extends TransportException
{
	UnusedActionException(MessageType am)
	{
		super("Unused action: " + am);
	}
}
