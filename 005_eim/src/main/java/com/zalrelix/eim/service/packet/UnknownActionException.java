/*
 * A transport exception raised for an action code that is not recognised. It keeps the numeric
 * code and the inbound packet for the caller.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.service.session.TransportException;

public final class UnknownActionException extends TransportException
{
	private final int actionUid;
	private final YimPacket actionData;

	UnknownActionException(int actionUid, InboundPacket actionData)
	{
		// The message shows the code through DbgEx's hex formatter, followed by its decimal value
		// in brackets.
		super("Unknown action uid: " + DbgEx.toStringHex(actionUid, 4) + '[' + actionUid + ']');

		this.actionUid = actionUid;
		this.actionData = actionData;
	}

	public int getActionUid()
	{
		return actionUid;
	}

	public YimPacket getActionData()
	{
		return actionData;
	}
}
