package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;

/**
 * Base class for any incoming packet unknown to the library.
 */
abstract class UnknownRequest extends SessionEvent
{
	/**
	 * Built from a packet type and presence state, not from an inbound packet.
	 */
	UnknownRequest(PacketType packetType, PresenceState presenceState)
	{
		super(packetType, presenceState);
	}

	/**
	 * Final, so every subclass accepts only UNKNOWN.
	 */
	@Override
	final boolean isSupportedAction(MessageType ap)
	{
		return (MessageType.UNKNOWN == ap);
	}
}
