/*
 * Turns an inbound SKINNAME packet into a Settings event holding the skin name. parse is the entry
 * point, since the constructor is private.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;

import java.util.Enumeration;

public final class SkinPacket extends SessionEvent {

    private String skinName;

    private SkinPacket(InboundPacket source, String skinName) {
        super(PacketType.Settings, source);
        this.skinName = skinName;
    }

    @Override
    boolean isSupportedAction(MessageType action) {
        return MessageType.SKINNAME == action;
    }

    public String getSkinName() {
        return skinName;
    }

    /**
     * Reads key 211, keeping the last value if it repeats and leaving the name null if it is
     * absent. Other keys are only logged, and only when unused-pair logging is on.
     */
    static final SkinPacket parse(InboundPacket packet) {
        String skinName = null;
        final Enumeration pairs = packet.getPairs();
        while (pairs.hasMoreElements()) {
            final YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            switch (pair.getKey()) {
                case 211:
                    skinName = pair.getValue();
                    break;
                default:
                    if (logParseUnused) {
                        logUnusedPair(packet.getAction(), pair);
                    }
                    break;
            }
        }
        return new SkinPacket(packet, skinName);
    }
}
