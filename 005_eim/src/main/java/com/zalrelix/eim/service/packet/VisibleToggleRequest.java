/*
 * Builds the Y6 visibility-toggle action packet, sent with AVAILABLE presence.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.packet.YimPacket.PacketPairs;

final class VisibleToggleRequest extends ActionPacket
{
	static final int HIDDEN = 1, VISIBLE = 2;

	VisibleToggleRequest(long uidAction, boolean bVisible)
	{
		super(uidAction, MessageType.Y6_VISIBLE_TOGGLE, PresenceState.AVAILABLE, buildVisibility(bVisible));
	}

	private static final PacketPairs buildVisibility(boolean bVisible)
	{
		PacketPairs ppl;

		ppl = createPairList(1);

		// A single pair, key 13, carries VISIBLE (2) when bVisible is true and HIDDEN (1)
		// otherwise.
		ppl.addIntPair(13, bVisible ? VISIBLE : HIDDEN);

		return (ppl);
	}
}
