package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

/**
 * Provider's action to negotiate a game session
 */
public final class GameNegotiatePacket extends ActionPacket {
    private GameNegotiatePacket(long packetId, YimPacket.PacketPairs pairs) {
        super(packetId, MessageType.GAME_NEGOTIATE, PresenceState.AVAILABLE, pairs);
    }

    /**
     * Builds game session negotiation action
     *
     * @param packetId     GAME_NEGOTIATE sequence number
     * @param uidUserOwner game owner
     * @param uidUserTo    target game participant
     * @param sessionGame  game session id
     * @param nameGame     game name
     * @return provider-specific action packet for the game negotiation
     */
    static final ActionPacket newGameNegotiate(long packetId, UserUid uidUserOwner, UserUid uidUserTo, String sessionGame, String nameGame) {
        // All four arguments are required. A null is rejected before any pair is built, and the
        // message names the parameter.
        if (null == uidUserOwner) throw new NullPointerException("uidUserOwner");
        if (null == uidUserTo) throw new NullPointerException("uidUserTo");
        if (null == sessionGame) throw new NullPointerException("sessionGame");
        if (null == nameGame) throw new NullPointerException("nameGame");

        // A capacity of 5 matches the five pairs added below.
        final YimPacket.PacketPairs pairs = YimPacket.createPairList(5);
        pairs.addUidPair(1, uidUserOwner);
        pairs.addUidPair(5, uidUserTo);
        pairs.addPair(180, nameGame);
        pairs.addPair(11, sessionGame);
        pairs.addIntPair(13, 3);
        return new GameNegotiatePacket(packetId, pairs);
    }
}
