/*
 * Types a YimPacket as an IPacketIn without adding any state; its package-private constructor
 * means only code in this package can build one.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.comm.IPacketIn;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;

public final class InboundPacket extends YimPacket implements IPacketIn {

    InboundPacket(final long sequence, final int src, final MessageType action, final PresenceState status, final PacketPairs pairs) {
        super(sequence, src, action, status, pairs);
    }

}
