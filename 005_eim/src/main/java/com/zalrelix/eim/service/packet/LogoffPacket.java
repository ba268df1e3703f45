/*
 * Builds the outgoing LOGOFF action with AVAILABLE status and a one-pair payload holding the user
 * uid under key 0; the static builder runs before the super call.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

public final class LogoffPacket extends ActionPacket {

    LogoffPacket(final long sequence, final UserUid uid) {
        super(sequence, MessageType.LOGOFF, PresenceState.AVAILABLE, LogoffPacket.buildPayload(uid));
    }

    private static final YimPacket.PacketPairs buildPayload(final UserUid uid) {
        YimPacket.PacketPairs arr = YimPacket.createPairList(1);
        arr.addUidPair(0, uid);
        return arr;
    }
}
