/*
 * Builds the outbound request that moves a contact from one group to another, as an action packet
 * with available presence and a fixed body of eight pairs.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

public class ChangeGroupPacket extends ActionPacket {

    ChangeGroupPacket(long session, UserUid session1, UserUid recipient, UidGroup oldGroup, UidGroup newGroup) {
        super(session, MessageType.Y7_CHANGE_GROUP, PresenceState.AVAILABLE, createBody(session1, recipient, oldGroup, newGroup));
    }

    /**
     * Runs inside the super call, so null or equal groups fail before any packet exists. The pairs
     * keep this exact order, and the recipient pair at key 7 may add a protocol pair right after
     * it.
     */
    private static YimPacket.PacketPairs createBody(UserUid session, UserUid recipient, UidGroup oldGroup, UidGroup newGroup) {
        if (null == oldGroup) {
            throw new NullPointerException("Old group");
        }
        if (null == newGroup) {
            throw new NullPointerException("New group");
        }
        if (newGroup.equals(oldGroup)) {
            throw new IllegalArgumentException("Groups are equals" + newGroup);
        }
        YimPacket.PacketPairs pairs = YimPacket.createPairList(8);
        pairs.addUidPair(1, session);
        pairs.addIntPair(302, 240);
        pairs.addIntPair(300, 240);
        pairs.addUidPair(7, recipient);
        pairs.addGroupPair(224, oldGroup);
        pairs.addGroupPair(264, newGroup);
        pairs.addIntPair(301, 240);
        pairs.addIntPair(303, 240);

        return pairs;
    }
}
