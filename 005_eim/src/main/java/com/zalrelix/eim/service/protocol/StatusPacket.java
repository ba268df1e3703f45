package com.zalrelix.eim.service.protocol;

/**
 * Sets the presence code of the user; the status text goes separately.
 */
class StatusPacket extends OutgoingPacket {

	StatusPacket(int statusCode, int sessionKey) {
		putInt(status, statusCode);
		putInt(Tokens.sessionKey, sessionKey);
		putEscaped(statusString, "");
		putEscaped(locationString, "");
	}
}
