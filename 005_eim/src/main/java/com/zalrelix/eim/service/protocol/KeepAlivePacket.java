package com.zalrelix.eim.service.protocol;

/**
 * Tells the server that the client is still there.
 */
class KeepAlivePacket extends OutgoingPacket {

	KeepAlivePacket(int sessionKey) {
		putEscaped(keepAliveKey, "");
		putInt(Tokens.sessionKey, sessionKey);
	}
}
