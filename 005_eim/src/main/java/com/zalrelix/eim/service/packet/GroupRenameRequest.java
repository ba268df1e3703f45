/*
 * Builds the outgoing GROUPRENAME request. It sends the user under key 1, the old group under 65
 * and the new group under 67.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

public final class GroupRenameRequest extends ActionPacket {

    GroupRenameRequest(long idSequence, UserUid user, UidGroup groupOld, UidGroup groupNew) {
        super(idSequence, MessageType.GROUPRENAME, PresenceState.AVAILABLE, buildData(user, groupOld, groupNew));
    }

    /**
     * The first parameter is named to, but it receives the user passed to the constructor.
     */
    private static YimPacket.PacketPairs buildData(UserUid to, UidGroup groupOld, UidGroup groupNew) {
        final YimPacket.PacketPairs data = createPairList(3);
        data.addUidPair(1, to);
        data.addGroupPair(65, groupOld);
        data.addGroupPair(67, groupNew);
        return data;
    }
}
