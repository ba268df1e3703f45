/*
 * Builds the outgoing Y6_STATUS_UPDATE packet that announces the local user's away status. The
 * constructor builds the payload from the AwayStatus before the superclass sees it. The payload
 * holds the state code, the away state, a fixed true flag under key 97 and a message under key 19,
 * plus key 187 set to 0 for custom states. Offline states are rejected with
 * IllegalArgumentException.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.session.AwayStatus;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.packet.YimPacket.PacketPairs;

final class StatusUpdate extends ActionPacket
{
	StatusUpdate(long sequence, AwayStatus awayStatus)
	{
		super(
				sequence, 
				MessageType.Y6_STATUS_UPDATE, 
				PresenceState.AVAILABLE, 
				buildStatusPayload(awayStatus));
	}

	/**
	 * Only away codes 2, 13, 14, 16 and 17 return true; every other value returns false.
	 */
	static final boolean isSupportedStatus(int awayStatus)
	{
		switch (awayStatus)
		{
		case 2:
		case 13:
		case 14:
		case 16:
		case 17:
			return(true);
		default:
			return(false);
		}
	}

	private static final PacketPairs buildStatusPayload(AwayStatus awayStatus)
	{
		PresenceState state = awayStatus.getState();
		if (false == state.isOnline())
			throw new IllegalArgumentException("Cannot change state to "+state);

		PacketPairs pairs = createPairList(5);
		pairs.addPair(10, state.getCodeString());

		pairs.addIntPair(47, awayStatus.getAwayState());

		pairs.addBooleanPair(97, true);

		String message = awayStatus.getText();
		// The message is only sent for a custom state
		if (true == state.isCustom() && null != message )
			pairs.addPair(19, message);
		else
		{
			if (null != message && 0 < message.length())
				EIMLogger
					.getInstance()
					.traceWarn(LogModule.YIM_PROTO,
							"Message can be set only for custom state, not for "+state);
			// Key 19 is always written. A non-custom state or a null message sends an empty
			// string, and a non-empty message dropped this way is logged.
			pairs.addPair(19, "");
		}
		if (true == state.isCustom())
			pairs.addIntPair(187, 0);
		return(pairs);
	}
}
