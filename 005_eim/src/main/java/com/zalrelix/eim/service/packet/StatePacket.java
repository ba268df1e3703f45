/*
 * Outgoing packet that carries only an action and a presence state, with an empty pair list.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;

public final class StatePacket extends ActionPacket {

    StatePacket(long session, MessageType ap,
        PresenceState state){
        super(session, ap, state, YimPacket.createPairList(0));
    }
}
