/*
 * Builds an outgoing Y7_CONTACT_DETAILS action packet whose pairs carry the requesting user, a
 * plugin identity and a city string, always with AVAILABLE presence. The constructor computes the
 * pair list through buildRequest before handing it to ActionPacket.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

/**
 * Contact details request packet (Y7_CONTACT_DETAILS).
 */
final class ContactDetailsRequest extends ActionPacket {
    ContactDetailsRequest(long packetId, UserUid uidMe, UserUid uidPlugin, String city) {
        super(packetId, MessageType.Y7_CONTACT_DETAILS, PresenceState.AVAILABLE, buildRequest(uidMe, uidPlugin, city));
    }

    /**
     * Creates Y7_CONTACT_DETAILS request
     */
    private static final YimPacket.PacketPairs buildRequest(UserUid uidUser, UserUid uidPlugin, String city) {
        // Six pairs are added below, which matches the size passed here.
        final YimPacket.PacketPairs pairs = createPairList(6);
        pairs.addUidPair(1, uidUser);                // ME
        pairs.addIntPair(13, 1);
        pairs.addIntPair(302, 5);
        pairs.addUidPair(5, uidPlugin);
        pairs.addIntPair(303, 5);
        // The city is added last, after the identities and the fixed integer pairs, in the order
        // the list is filled.
        pairs.addPair(280, city);
        return pairs;
    }
}
