/*
 * Builds a message packet with fields bm, session key, t, cv and msg, in that order.
 */
package com.zalrelix.eim.service.protocol;

import com.zalrelix.eim.service.handler.MySpaceException;

class MessagePacket extends OutgoingPacket {

	MessagePacket(MessageType bm, int sessionKey, String to, int clientVersion,
			String message) throws MySpaceException {
		// Checked first, so an invalid recipient throws before any field is set.
		validateContactId(to);
		putEscaped(bmType, bm.toString());
		putInt(Tokens.sessionKey, sessionKey);
		putEscaped(fieldT, to);
		putInt(clientVersionCode, clientVersion);
		putEscaped(Tokens.message, message);
	}
}
