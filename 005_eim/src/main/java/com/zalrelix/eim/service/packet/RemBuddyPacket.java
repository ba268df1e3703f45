/*
 * Supplies the REMBUDDY action and AVAILABLE presence to the ActionPacket constructor together
 * with a payload built before the superclass call.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

/**
 * Request to remove a contact from a group.
 */
public class RemBuddyPacket extends ActionPacket {
	RemBuddyPacket(
			final long sessionIdHigh32,
			final UserUid senderUid,
			final UserUid recipientUid,
			final UidGroup group) {
		super(
				sessionIdHigh32,
				MessageType.REMBUDDY,
				PresenceState.AVAILABLE,
				buildPayload(senderUid, recipientUid, group));
	}

	/**
	 * Static because the payload must exist before the superclass constructor runs.
	 */
	private static YimPacket.PacketPairs buildPayload(
			final UserUid senderUid,
			final UserUid contactUid,
			final UidGroup group) {
		// Pairs go in fixed order: key 1 for the sender, key 7 for the contact and key 65 for the
		// group, written by addGroupPair.
		final YimPacket.PacketPairs payLoad = createPairList(4);
		payLoad.addUidPair(1 /* SENDER_NAME */, senderUid);
		payLoad.addUidPair(7 /* RECIPIENT_NAME */, contactUid);
		payLoad.addGroupPair(65 /* GROUP_NAME */, group);
		return payLoad;
	}
}
