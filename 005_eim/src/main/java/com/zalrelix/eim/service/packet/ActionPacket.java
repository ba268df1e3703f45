package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;

/**
 * Outgoing packet
 *
 */
public abstract class ActionPacket extends YimPacket {

    /**
     * Base for outgoing packets; session, action, state and payload all go to YimPacket.
     */
    ActionPacket(long session, MessageType ap,
        PresenceState state, YimPacket.PacketPairs pairs) {
        super(session, ap, state, pairs);
    }
}
