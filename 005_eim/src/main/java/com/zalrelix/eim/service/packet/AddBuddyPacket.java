/*
 * Builds the outgoing request that adds a contact to a group, as an ADDBUDDY action with AVAILABLE
 * status; the constructor is private, so create is the only way to get one.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

final class AddBuddyPacket extends ActionPacket {
    private AddBuddyPacket(long idPacket, YimPacket.PacketPairs data) {
        super(idPacket, MessageType.ADDBUDDY, PresenceState.AVAILABLE, data);
    }

    static AddBuddyPacket create(long idPacket, int protocolCodeUser, UserUid recipient, UserUid sender, UidGroup group, String alias, String nickname, String displayName) {
        final YimPacket.PacketPairs data = createPairList(13);
        data.addUidPair(1, recipient);
        data.addGroupPair(65, group);
        // An alias adds a boolean flag under 97 as well as the text under 14, and a null alias
        // adds neither.
        if(null != alias) {
            data.addBooleanPair(97, true);
            data.addPair(14, alias);
        }
        if(null != nickname) {
            data.addPair(216, nickname);
        }
        if(null != displayName) {
            data.addPair(254, displayName);
        }
        // Protocol codes of 15 and above get extra integer pairs, placed before and after the
        // sender pair, so the pair order stays exactly as written here.
        if(protocolCodeUser >= 15) {
            data.addIntPair(302, 319);
            data.addIntPair(300, 319);
        }
        data.addUidPair(7, sender);
        if(protocolCodeUser >= 15) {
            data.addIntPair(334, 0);
            data.addIntPair(301, 319);
            data.addIntPair(303, 319);
        }
        return new AddBuddyPacket(idPacket, data);
    }
}
