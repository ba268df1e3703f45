/*
 * Parses a picture status packet that changes the owner's picture share type into an event holding
 * the owner recipient and the new type. Only PICTURE_STATUS packets are supported. parse rejects
 * any packet that carries a pair at key 4 or 7.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PictureShare;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;

public final class PictureShareUpdate extends SessionEvent implements HasRecipient {
    private final UserUid recipient;
    private final int shareType;

    private PictureShareUpdate(InboundPacket packet, UserUid recipient, int shareType) {
        super(PacketType.PictureAttrOwnerUpdateShareType, packet);
        this.recipient = recipient;
        this.shareType = shareType;
    }

    public UserUid getRecipient() {
        return recipient;
    }

    public int getShareType() {
        return shareType;
    }

    @Override
    boolean isSupportedAction(MessageType mtAction) {
        switch (mtAction) {
            case PICTURE_STATUS:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return super.toString() +
               ", recipient=" + recipient +
               ", typeShare=" + shareType;
    }

    /**
     * Collects the raw recipient string in the loop and resolves it only after the share type is
     * validated, so an invalid type fails first.
     */
    static final SessionEvent parse(InboundPacket packet, IdentityManager identity) throws TransportException {
        Enumeration pairs = packet.getPairs();
        String sRecipient = null;
        int shareType = -1;
        while (pairs.hasMoreElements()) {
            YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            switch (pair.getKey()) {

                // Any pair at key 4 or 7 aborts parsing at once, whatever its value and wherever
                // it appears.
                case 4:
                case 7:
                    throw new TransportException("Unexpected sender: " + packet);

                case 5:
                    sRecipient = pair.getValue();
                    break;

                case 213:
                    shareType = pair.getIntValueOr(shareType);
                    break;

                default:
                    if (SessionEvent.logParseUnused) {
                        SessionEvent.logUnusedPair(packet.getAction(), pair);
                    }
                    break;
            }
        }

        // A missing key 213 leaves -1 in place, and that value goes through the same isValidType
        // check as any received value.
        if (false == PictureShare.isValidType(shareType)) {
            throw new TransportException("Invalid share type: " + packet);
        }

        // Only the last key 5 value is used; with no key 5, a null string is passed to
        // parseOwnerUid.
        UserUid recipient = identity.parseOwnerUid(sRecipient);
        return new PictureShareUpdate(packet, recipient, shareType);
    }
}
