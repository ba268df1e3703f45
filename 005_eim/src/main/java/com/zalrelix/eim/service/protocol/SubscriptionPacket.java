package com.zalrelix.eim.service.protocol;

/**
 * Asks for the presence of a contact by adding it as a buddy again.
 */
class SubscriptionPacket extends MemberPacket {

	SubscriptionPacket(int sessionKey, String contactId) {
		super(sessionKey, contactId);
	}
}
