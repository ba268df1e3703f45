/*
 * Builds an outgoing PICTURE_STATUS action packet that tells the server which picture share type
 * the given user now uses. create validates the type with PictureShare.isValidType before it
 * allocates a two-pair payload holding the user uid under key 3 and the type under key 213. An
 * invalid type therefore never produces a packet.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PictureShare;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPairs;

final class ShareTypePacket extends ActionPacket
{
	private ShareTypePacket(long sequence, PacketPairs payload)
	{
		super(sequence, MessageType.PICTURE_STATUS, PresenceState.AVAILABLE, payload);
	}

	static ShareTypePacket create(long sequence, UserUid additor, int newType)
	{
		if (false == PictureShare.isValidType(newType))
			throw new IllegalArgumentException("type share: "+newType);

		PacketPairs result = YimPacket.createPairList(2);
		result.addUidPair(3, additor);
		result.addIntPair(213, newType);
		return(new ShareTypePacket(sequence, result));
	}
}
