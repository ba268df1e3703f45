/*
 * Builds the outgoing reply to an authorization request, carrying both users, an accept or decline
 * code and an optional reason.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

public class AuthorizationPacket extends ActionPacket {
    // Sending
    final static int AUTHORIZE = 1;
    final static int DECLINE = 2;

    AuthorizationPacket(long idSequence, UserUid user, UserUid to, String reason, boolean isAccepted) {
        super(idSequence, MessageType.Y7_AUTHORIZATION, PresenceState.AVAILABLE, buildData(user, to, reason, isAccepted));
    }

    private static YimPacket.PacketPairs buildData(UserUid user, UserUid to, String reason, boolean isAccepted) {
        final YimPacket.PacketPairs packetPairs = createPairList(5);
        packetPairs.addUidPair(1, user);
        packetPairs.addUidPair(5, to);
        // An accepted request sends AUTHORIZE (1) under key 13, and anything else sends DECLINE
        // (2).
        packetPairs.addIntPair(13, isAccepted ? AUTHORIZE : DECLINE);

        // A null reason leaves key 14 out entirely.
        if (null != reason) {
            packetPairs.addPair(14, reason);
        }
        return packetPairs;
    }
}
