/*
 * Builds the outbound ignore-contact request: an IGNORECONTACT action packet sent with AVAILABLE
 * presence. Its payload names the sender, the contact and whether to accept or decline.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

final class ContactIgnorePacket extends ActionPacket {
	static final int ACTION_NONE = -1;
	static final int ACTION_ACCEPT = 1;
	static final int ACTION_DECLINE = 2;

	ContactIgnorePacket(
			final long sessionIdHigh32,
			final UserUid senderUid,
			final UserUid recipientUid,
			final boolean accept) {
		// The payload is built by a static helper because it must exist before the superclass
		// constructor runs.
		super(
				sessionIdHigh32,
				MessageType.IGNORECONTACT,
				PresenceState.AVAILABLE,
				buildPayload(senderUid, recipientUid, accept));
	}

	private static YimPacket.PacketPairs buildPayload(
			final UserUid senderUid,
			final UserUid recipientUid,
			final boolean accept) {
		final YimPacket.PacketPairs payload = createPairList(3);
		payload.addUidPair(1 /* SENDER_NAME */, senderUid);
		payload.addUidPair(7 /* RECIPIENT_NAME */, recipientUid);
		// Pairs go in fixed order: key 1 sender, key 7 recipient, key 13 action, where true sends
		// 1 and false sends 2.
		payload.addIntPair(13 /* ACTION */, (accept) ? ACTION_ACCEPT : ACTION_DECLINE);
		return payload;
	}
}
