/*
 * Builds an outgoing MESSAGE packet from a session Message. It adds the sender, recipient and
 * UTF-8 flag, then the body, fixed pairs 63 and 64, and an optional link type.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.Message;
import com.zalrelix.eim.service.session.PictureShare;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.packet.YimPacket.PacketPairs;

public final class MessageRequest extends ActionPacket
{
	/**
	 * Sent as the value of pair 63 in every message.
	 */
	static final String MESSAGE_SUFFIX = ";0";

	MessageRequest(long uidAction, Message msg, int iLinkType)
	{
		super(uidAction, MessageType.MESSAGE, PresenceState.OFFLINE, buildMessage(msg, iLinkType));
	}

	private static final PacketPairs buildMessage(Message msg, int iLinkType)
	{
		PacketPairs ppl;
		String sMessage;

		ppl = createPairList(9);

		ppl.addUidPair(1, msg.getFrom());
		ppl.addUidPair(5, msg.getTo());

		ppl.addBooleanPair(97, true);

		// A BUZZ always sends the fixed text "<ding>" and ignores the message text. INSTANCE sends
		// the text as given. Any other type throws IllegalArgumentException.
		switch(msg.getType()) {
		case BUZZ:
			sMessage = "<ding>";
			break;

		case INSTANCE:
			sMessage = msg.getText();
			break;

		default:
			throw new IllegalArgumentException("Unsupported message type: " + msg.getType());
		}

		ppl.addPair(14, sMessage);
		ppl.addPair(63, MessageRequest.MESSAGE_SUFFIX);
		ppl.addPair(64, "0");

		// Pair 206 is added only when PictureShare accepts the link type. Otherwise it is left
		// out.
		if(PictureShare.isValidType(iLinkType))
			ppl.addIntPair(206, iLinkType);

		return (ppl);
	}
}
