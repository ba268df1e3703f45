/*
 * Builds an action packet whose body holds a single user pair at key 0. That key never gets the
 * extra protocol pair that keys 5 and 7 receive.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

public class UidPacket extends ActionPacket {

    UidPacket(long session, MessageType action, PresenceState status, UserUid user) {
        super(session, action, status,  createUidBody(user));
    }

    private static final YimPacket.PacketPairs createUidBody(UserUid user) {
        YimPacket.PacketPairs pairs = YimPacket.createPairList(2);
        pairs.addUidPair(0, user);
        return pairs;
    }
}
