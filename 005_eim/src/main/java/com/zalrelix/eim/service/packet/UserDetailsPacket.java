/*
 * Parses an inbound contact-details packet into an event for either a details update or a details
 * request, carrying the sender, the recipient and the raw details text. parseDetails first
 * collects the pairs, then picks the packet type from the action code under key 13. It parses the
 * sender only at the end, because the protocol code under 241 can come after the sender text.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;

public final class UserDetailsPacket extends SessionEvent implements HasRecipient {

    /**
     * Means no key 13 was seen or its value could not be read; parseDetails then ends with a
     * TransportException.
     */
    private static final int ACTION_UNSET = -1;
    static final int ACTION_CLEAR = 0;
    static final int ACTION_UPDATE = 1;
    static final int ACTION_REQUEST = 3;

    private final UserUid sender;
    private final UserUid recipient;
    /**
     * Null for request packets; an update always has it set.
     */
    private final String data;


    private UserDetailsPacket(PacketType packetType, InboundPacket source, UserUid sender, UserUid recipient, String data) {
        super(packetType, source);
        this.sender = sender;
        this.recipient = recipient;
        this.data = data;
    }

    public UserUid getSender() {
        return sender;
    }

    public UserUid getRecipient() {
        return recipient;
    }

    public String getData() {
        return data;
    }

    @Override
    boolean isSupportedAction(MessageType action) {
        return MessageType.Y7_CONTACT_DETAILS == action;
    }

    final static SessionEvent parseDetails(InboundPacket packet, IdentityManager identityService) throws TransportException {
        final Enumeration pairs = packet.getPairs();
        String senderText = null;
        int senderProtocolCode = identityService.getFallbackProtocolCode();
        UserUid recipient = null;
        int action = ACTION_UNSET;
        String data = null;
        while (pairs.hasMoreElements()) {
            final YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            switch (pair.getKey()) {
                case 4:
                    senderText = pair.getValue();
                    break;
                case 5:
                    // A repeated key 5 overwrites the earlier recipient, and the current value is
                    // the fallback if parsing yields none.
                    recipient = identityService.parseOwnerUidOr(pair.getValue(), recipient);
                    break;
                case 13:
                    action = pair.getIntValueOr(ACTION_UNSET);
                    // A clear action throws UnsupportedActionException at once, without reading
                    // the remaining pairs.
                    if (action == ACTION_CLEAR) {
                        throw new UnsupportedActionException(packet);
                    }
                    break;
                case 241:
                    senderProtocolCode = pair.getIntValueOr(senderProtocolCode);
                    break;
                case 280:
                    data = pair.getValue();
                    break;
                default:
                    if (logParseUnused) {
                        logUnusedPair(packet.getAction(), pair);
                    }
                    break;
            }
        }
        final PacketType packetType;
        // Action 1 gives ABUserUpdate and needs a 280 pair, while action 3 gives ABUserRequest and
        // may leave data null. Any other value, including the unset -1, throws TransportException.
        switch (action) {
            case ACTION_UPDATE:
                packetType = PacketType.ABUserUpdate;
                if (null == data) {
                    throw new TransportException("No defined contact data: " + packet);
                }
                break;
            case ACTION_REQUEST:
                packetType = PacketType.ABUserRequest;
                break;
            default:
                throw new TransportException("Unknown user details action: " + action);
        }
        // Uses the protocol code from key 241, or the identity manager's fallback when that pair
        // is missing.
        final UserUid sender = identityService.parseUidForProtocol(senderText, senderProtocolCode);
        return new UserDetailsPacket(packetType, packet, sender, recipient, data);
    }

    @Override
    public String toString() {
        return super.toString() + "\nsender=" + sender + ", recipient=" + recipient + ", data:\n" + data;
    }
}
