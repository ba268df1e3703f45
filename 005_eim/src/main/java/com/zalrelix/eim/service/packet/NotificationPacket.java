package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;

/**
 * Notification packet received from the messaging service provider.
 */
public final class NotificationPacket extends SessionEvent implements HasRecipient {
    private final UserUid sender;
    private final UserUid recipient;
    private final String message;
    private final int notifyFlag;
    private final NotifyKind kind;

    private NotificationPacket(InboundPacket packetIn, UserUid uidSender, UserUid uidRecipient, String message,
                               int notificationFlag, NotifyKind kind) {
        super(PacketType.Notification, packetIn);
        this.sender = uidSender;
        this.recipient = uidRecipient;
        this.message = message;
        notifyFlag = notificationFlag;
        this.kind = kind;
    }

    /**
     * Checks if the transport packet contains valid notification kind.
     *
     * @param action MessageType from provider-specific type in received packet
     * @return true if packet is a NOTIFY packet
     */
    @Override
    final boolean isSupportedAction(MessageType action) {
        return MessageType.NOTIFY == action;
    }

    /**
     * @return other participant's identity
     */
    public final UserUid getSender() {
        return sender;
    }

    /**
     * @return my identity owner should receive the notification
     */
    public final UserUid getRecipient() {
        return recipient;
    }

    /**
     * Retrieves service-specific notification kind
     *
     * @return notification kind
     */
    public final NotifyKind getKind() {
        return kind;
    }

    /**
     * @return the notification flag state
     * @throws java.lang.IllegalStateException when notification kind is not {@link NotifyKind#Typing} (the only one supporting the flag)
     */
    public boolean isNotify() throws IllegalStateException {
        // Only Typing carries the flag. Asking any other kind throws instead of returning a
        // meaningless value.
        if (NotifyKind.Typing != kind)
            throw new IllegalStateException("Notification type is not typing: " + kind);
        // Only 1 counts as set. 0 and the -1 used for an absent or unparsable value both read as
        // false.
        return 1 == notifyFlag;
    }

    @Override
    public final String toString() {
        return super.toString() + ",\n" + "uidUserFrom=" + sender + ", uidUserTo=" + recipient + ", type='" + kind +
                '\'' + ", notify=" + notifyFlag + ", message='" + message + '\'';
    }

    static final SessionEvent parseFrom(InboundPacket packetIn, IdentityManager identityManager) throws TransportException {
        String senderText = null;
        UserUid uidSender = null;
        UserUid uidRecipient = null;
        int isNotify = -1;                // -1 is invalid - only Typing has a flag
        NotifyKind kind = null;
        // With no text pair, the message is a single space rather than null.
        String message = " ";
        // Key 241 overrides this default. An unparsable value keeps the current code.
        int returnCode = identityManager.getFallbackProtocolCode();
        Enumeration pairs = packetIn.getPairs();
        while (pairs.hasMoreElements()) {
            YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            switch( pair.getKey() ) {
                case 4:
                    senderText = pair.getValue();
                    break;
                case 5:
                    uidRecipient = identityManager.parseOwnerUidOr(pair.getValue(), uidRecipient);
                    break;
                case 49:
                    kind = NotifyKind.fromString(pair.getValue());
                    break;
                case 13:
                    isNotify = pair.getIntValueOr(-1);
                    break;
                case 14:
                    message = pair.getValue();
                    break;
                case 241:
                    returnCode = pair.getIntValueOr(returnCode);
                    break;
                default:
                    if( logParseUnused ) logUnusedPair(packetIn.getAction(), pair);
                    break;
            }
        }
        // The sender is resolved after the loop, so the protocol code applies whether its pair
        // came before or after the sender pair.
        uidSender = identityManager.parseUidForProtocol(senderText, returnCode);
        // The kind is mandatory. The sender and recipient are passed on even when they were not
        // found.
        if (null == kind) {
            throw new TransportException("Undefined notification kind in: " + packetIn);
        }
        return new NotificationPacket(packetIn, uidSender, uidRecipient, message, isNotify, kind);
    }
}
