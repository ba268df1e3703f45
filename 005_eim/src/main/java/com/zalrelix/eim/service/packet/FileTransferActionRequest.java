/*
 * Builds outgoing Y7 file-transfer-accept action packets, all sent with AVAILABLE presence. Every
 * factory starts from buildBase, which adds the sender under key 1, the receiver under key 5 and
 * the cookie under key 265. createAccept then adds the file id (27), the value 3 (249) and the
 * data (251). createAction adds the action code (66), and createOffer adds 1 under key 271. The
 * constructor is private, so the factories are the only way to build one.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPairs;

final class FileTransferActionRequest extends ActionPacket
{
	static final int ACTION_ABORT = -1;
	static final int ACTION_DECLINE = -3;
	static final int ACTION_REJECT = -2;

	private FileTransferActionRequest(long uidAction, PacketPairs ppl)
	{
		super(uidAction, MessageType.Y7_FILETRANSFERACCEPT, PresenceState.AVAILABLE, ppl);
	}

	private static final PacketPairs buildBase(int pairsAdditional, UserUid uidFrom, UserUid uidTo,
	                                           String sCookie)
	{
		PacketPairs ppl;

		// The list is sized for the three base pairs plus pairsAdditional. For example,
		// createOffer asks for 3 + 1 = 4.
		ppl = YimPacket.createPairList(3 + pairsAdditional);

		ppl.addUidPair(1, uidFrom);
		ppl.addUidPair(5, uidTo);

		ppl.addPair(265, sCookie);

		return (ppl);
	}

	static final FileTransferActionRequest createAccept(long uidAction, UserUid uidFrom, UserUid uidTo,
	                                              String sFileID, String sCookie, String sData)
	{
		PacketPairs ppl;

		ppl = buildBase(4, uidFrom, uidTo, sCookie);

		ppl.addPair(27, sFileID);
		ppl.addIntPair(249, 3);
		ppl.addPair(251, sData);

		return (new FileTransferActionRequest(uidAction, ppl));
	}

	static final FileTransferActionRequest createAction(long uidAction, int action, UserUid uidFrom,
	                                              UserUid uidTo, String sCookie)
	{
		PacketPairs ppl;

		// Only ACTION_DECLINE (-3) and ACTION_ABORT (-1) pass. Any other value throws before a
		// pair list is built.
		switch(action) {
		case ACTION_DECLINE:
		case ACTION_ABORT:
			break;

		default:
			throw new IllegalArgumentException("Invalid FT action: " + action);
		}

		ppl = buildBase(1, uidFrom, uidTo, sCookie);

		ppl.addIntPair(66, action);

		return (new FileTransferActionRequest(uidAction, ppl));
	}

	static final FileTransferActionRequest createOffer(long uidAction, UserUid uidFrom, UserUid uidTo,
	                                              String sCookie)
	{
		PacketPairs ppl;

		ppl = buildBase(1, uidFrom, uidTo, sCookie);

		ppl.addIntPair(271, 1);

		return (new FileTransferActionRequest(uidAction, ppl));
	}
}
