/*
 * Parses inbound game negotiation packets into an invite event and maps short game codes to
 * display names. parse gathers the sender, recipient, session uid, game code and action from the
 * pairs, and requires the sender, session uid and code. It creates an event only for the start
 * action. The other known actions raise UnsupportedActionException, and anything else raises
 * TransportException.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public final class GameInvite extends SessionEvent implements HasRecipient {
    static final int ACTION_START = 1;
    static final int ACTION_ACCEPT = 2;
    static final int ACTION_REJECT = 3;
    static final int ACTION_CANCEL = 4;
    static final int ACTION_NONE = -1;

    private final UserUid recipient;
    private final UserUid sender;
    private final String sessionUid;
    private final String gameCode;

    /**
     * Keys compare without regard to case, so "CH" and "ch" both find "Chess". The static block
     * below fills the table once, at class load.
     */
    private static final Map<String, String> GAME_NAMES = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    static {
        GAME_NAMES.put("bg", "Backgammon");
        GAME_NAMES.put("ch", "Chess");
        GAME_NAMES.put("ck", "Checkers");
        GAME_NAMES.put("do", "Dominoes");
        GAME_NAMES.put("ch", "Chess");
        GAME_NAMES.put("ww", "Word Racer");
        GAME_NAMES.put("ph", "Pearl Hunter");
        GAME_NAMES.put("ttb", "Toki Toki Boom");
        GAME_NAMES.put("pl", "Pool");
        GAME_NAMES.put("lt", "Literati");
    }

    private GameInvite(InboundPacket packet, UserUid recipient, UserUid sender, String sessionUid, String gameCode) {
        super(PacketType.GameInvite, packet);
        this.recipient = recipient;
        this.sender = sender;
        this.sessionUid = sessionUid;
        this.gameCode = gameCode;
    }

    public UserUid getRecipient() {
        return recipient;
    }

    public UserUid getSender() {
        return sender;
    }

    public String getSessionUid() {
        return sessionUid;
    }

    public String getGameCode() {
        return gameCode;
    }

    public String getGameName() {
        return lookupGameName(gameCode);
    }

    /**
     * Returns "Unknown" rather than null when the code is null or not in the table, so getGameName
     * and toString always yield text.
     */
    static final String lookupGameName(String sGame) {
        String sActualGame = null;
        if (null != sGame) {
            sActualGame = GAME_NAMES.get(sGame);
        }
        if (null == sActualGame) {
            sActualGame = "Unknown";
        }
        return sActualGame;
    }

    @Override
    boolean isSupportedAction(MessageType mtAction) {
        return mtAction == MessageType.GAME_NEGOTIATE;
    }

    @Override
    public String toString() {
        return super.toString() +
               " from=" + sender +
               " recipient=" + recipient + 
               " session=" + sessionUid +
               " name=" + getGameName() + " [" + gameCode + ']';
    }

    /**
     * A repeated key overwrites the earlier value, and an unparseable action keeps the previous
     * one. The recipient is not checked here and can stay null.
     */
    static SessionEvent parse(InboundPacket packet, IdentityManager identity) throws TransportException {
        Enumeration pairs = packet.getPairs();
        UserUid recipient = null;
        UserUid sender = null;
        // Starts at -1, the same value as ACTION_NONE, so a packet without key 13 falls through
        // the switch to the unknown-action error.
        int action = -1;
        String sessionUid = null;
        String gameCode = null;
        while (pairs.hasMoreElements()) {
            YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            switch (pair.getKey()) {
                case 4:
                    // Each key 4 result replaces the sender outright; unlike the recipient, no
                    // earlier value is passed as a fallback. Parsing uses the identity manager's
                    // fallback protocol code.
                    sender = identity.parseUidForProtocol(pair.getValue(), identity.getFallbackProtocolCode());
                    break;

                case 5:
                    recipient = identity.parseOwnerUidOr(pair.getValue(), recipient);
                    break;
                
                case 11:
                    sessionUid = pair.getValue();
                    break;

                case 13:
                    action = pair.getIntValueOr(action);
                    break;

                case 180:
                    gameCode = pair.getValue();
                    break;

                default:
                    if (logParseUnused) {
                        logUnusedPair(packet.getAction(), pair);
                    }
                    break;
            }
        }

        if (null == sender) {
            throw new TransportException("Unknown sender in packet:\n" + packet);
        }
        if (null == sessionUid) {
            throw new TransportException("No game session uid found in:\n" + packet);
        }
        if (null == gameCode) {
            throw new TransportException("No game name found in:\n" + packet);
        }
        // Example: action 1 with a sender, a session uid and code "pl" gives an invite named Pool.
        // Action 3 raises UnsupportedActionException, and action 7 raises TransportException.
        switch (action) {
            case ACTION_START:
                return new GameInvite(packet, recipient, sender, sessionUid, gameCode);

            case ACTION_ACCEPT:
            case ACTION_REJECT:
            case ACTION_CANCEL:
                throw new UnsupportedActionException(packet);
        }
        throw new TransportException("Unknown game action " + action + " in packet:\n" + packet);
    }
}
