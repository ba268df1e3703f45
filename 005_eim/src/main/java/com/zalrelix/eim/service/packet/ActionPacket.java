package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;

/**
 * Outgoing packet
 *
 */
public abstract class ActionPacket extends Packet2 {

    /**
     * Base for outgoing packets; session, action, state and payload all go to Packet2.
     */
    ActionPacket(long session, MessageType ap,
        PresenceState state, Packet2.PacketPairs pairs) {
        super(session, ap, state, pairs);
    }
}
