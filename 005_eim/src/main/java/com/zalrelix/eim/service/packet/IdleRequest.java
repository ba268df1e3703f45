/*
 * Builds an outgoing IDLE action packet for one user, sent with AVAILABLE presence.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPairs;

public class IdleRequest extends ActionPacket
{
	public IdleRequest(long uidAction, UserUid uidUser)
	{
		super(uidAction, MessageType.IDLE, PresenceState.AVAILABLE, buildIdle(uidUser));
	}

	private static PacketPairs buildIdle(UserUid uidUser)
	{
		PacketPairs ppl;

		// Three pairs are added in order: the user under key 2, the literal " 1" also under key 2,
		// and the user again under key 0.
		ppl = YimPacket.createPairList(3);
		ppl.addUidPair(2, uidUser);
		ppl.addPair(2, " 1");
		ppl.addUidPair(0, uidUser);

		return (ppl);
	}
}
