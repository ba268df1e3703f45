package com.zalrelix.eim.service.protocol;

/**
 * Adds the contact with the given id as a buddy.
 */
class MemberPacket extends OutgoingPacket {

	MemberPacket(int sessionKey, String contactId) {
		putEscaped(addBuddyCmd, "");
		putInt(Tokens.sessionKey, sessionKey);
		putEscaped(newProfileIdKey, contactId);
		putEscaped(reasonKey, "");
	}
}
