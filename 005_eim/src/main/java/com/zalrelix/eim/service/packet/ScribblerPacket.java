/*
 * Parses scribbler negotiation and video sharing packets into invite or closed events that carry
 * the recipient and a PluginSessionInfo. parseFrom collects the sender, recipient, both cookies, a
 * session id and an action code from the pairs. It requires the sender, session id and cookie,
 * then maps the action code to PacketType.PluginInvite or PluginClosed. Codes 2 to 4 raise
 * UnsupportedActionException and any other code raises TransportException, so only invite and
 * close produce a packet.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;

/**
 * Scribbler Plugin session request/response packet.
 */
public final class ScribblerPacket extends SessionEvent implements HasRecipient {
    /**
     * Invitation to open the scribble field
     */
    static final int PLUGIN_INVITE = 1;
    // Actions 2..4 are rejected as unsupported
    static final int UNSUPPORTED_ACTION_2 = 2;
    static final int UNSUPPORTED_ACTION_3 = 3;
    static final int UNSUPPORTED_ACTION_4 = 4;
    /**
     * Maps to PacketType.PluginClosed in parseFrom.
     */
    static final int PLUGIN_CLOSED = 5;

    /**
     * The starting action value, so a packet with neither key 13 nor key 222 falls to the default
     * branch and fails.
     */
    static final int INVALID_ACTION = -1;

    private final UserUid recipient;
    private final PluginSessionInfo scribble;

    /**
     * The type is supplied because parseFrom chooses it from the action code.
     */
    private ScribblerPacket(PacketType type, InboundPacket packetIn, UserUid recipient, PluginSessionInfo scribble) {
        super(type, packetIn);
        this.recipient = recipient;
        this.scribble = scribble;
    }

    public final UserUid getRecipient() {
        return recipient;
    }

    public PluginSessionInfo getScribble() {
        return scribble;
    }

    @Override
    final boolean isSupportedAction(MessageType action) {
        return action == MessageType.SCRIBBLER_NEGOTIATE || action == MessageType.VIDEO_SHARING;
    }

    @Override
    public final String toString() {
        return super.toString() + ", " + scribble + " recipient=" + recipient;
    }

    static final SessionEvent parseFrom(InboundPacket packetIn, IdentityManager identityManager) throws TransportException {
        UserUid sender = null;
        UserUid recipient = null;
        String cookie = null;
        String sessionUid = null;
        String opCookie = null;
        int action = INVALID_ACTION;

        Enumeration pairs = packetIn.getPairs();
        while (pairs.hasMoreElements()) {
            YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            switch( pair.getKey() ) {
                case 4: // sender
                    // The sender is always parsed with the fallback protocol code, because this
                    // parser reads no key 241; a repeated key-4 pair overwrites the earlier
                    // sender.
                    sender = identityManager.parseUidForProtocol(pair.getValue(), identityManager.getFallbackProtocolCode());
                    break;
                case 5: // recipient
                    // The recipient is optional and may stay null without failing the parse.
                    recipient = identityManager.parseOwnerUidOr(pair.getValue(), recipient);
                    break;
                case 59: // scribbler cookie
                    cookie = pair.getValue();
                    break;
                case 258: // scribbler session id
                    sessionUid = pair.getValue();
                    break;
                case 135:
                    // Optional; passed to PluginSessionInfo as null when absent.
                    opCookie = pair.getValue();            // peer cookie
                    break;
                // Keys 13 and 222 both set the action; the last parsable one wins, and a
                // non-numeric value keeps the previous code.
                case 13:
                case 222: // scribble action
                    action = pair.getIntValueOr(action);
                    break;
                default:
                    if( logParseUnused ) logUnusedPair(packetIn.getAction(), pair);
                    break;
            }
        }
        // Checked in the order sender, session id, cookie; the first missing one is the one
        // reported.
        if (null == sender) throw new TransportException("Unknown sender in packet:\n" + packetIn);
        if (null == sessionUid)
            throw new TransportException("No scribbler session uid found in:\n" + packetIn);
        if (null == cookie)
            throw new TransportException("No scribbler cookie found in:\n" + packetIn);

        PacketType packetType;
        // For example, 1 gives PluginInvite, 3 throws UnsupportedActionException, and 7 or an
        // absent action (-1) throws TransportException.
        switch( action ) {
            case PLUGIN_INVITE:
                packetType = PacketType.PluginInvite;
                break;
            case UNSUPPORTED_ACTION_2:
            case UNSUPPORTED_ACTION_3:
            case UNSUPPORTED_ACTION_4:
                throw new UnsupportedActionException(packetIn);
            case PLUGIN_CLOSED:
                packetType = PacketType.PluginClosed;
                break;
            default:
                throw new TransportException("Unknown scribble action " + action + " in packet:\n" + packetIn);
        }
        // The original transport action, SCRIBBLER_NEGOTIATE or VIDEO_SHARING, is kept in the
        // session info, so both actions share this packet class.
        final PluginSessionInfo scribble = new PluginSessionInfo(packetIn.getAction(), sender, cookie, sessionUid, opCookie);
        return new ScribblerPacket(packetType, packetIn, recipient, scribble);
    }
}
