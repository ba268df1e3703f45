/*
 * Turns an incoming address-book update into an immutable event that carries the owner identity
 * and the raw dataYab text. The static parseFrom reads the packet's key/value pairs once and
 * resolves the owner through the IdentityManager. It requires the dataYab payload, then calls the
 * private constructor, which hands the inbound packet to the SessionEvent base. isSupportedAction
 * accepts only YAB_UPDATE.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;

/**
 * Notifies that the owner's address book has changed.
 */
public final class AbOwnerUpdatePacket extends SessionEvent implements HasRecipient {
    /**
     * May be null when no key-5 pair was present or none resolved to an owner.
     */
    private final UserUid recipient;
    private final String dataYab;

    private AbOwnerUpdatePacket(InboundPacket packetIn, UserUid ownerUid, String dataYab) {
        super(PacketType.ABOwnerUpdate, packetIn);
        this.recipient = ownerUid;
        this.dataYab = dataYab;
    }

    public final UserUid getRecipient() {
        return recipient;
    }

    public final String getDataYab() {
        return dataYab;
    }

    @Override
    final boolean isSupportedAction(MessageType action) {
        return MessageType.YAB_UPDATE == action;
    }

    @Override
    public final String toString() {
        return super.toString() + ", uidUserRecipient=" + recipient + "\n\tdataYab='" + dataYab + '\'';
    }

    /**
     * Creates the packet from incoming YAB_UPDATE packet
     * @param packetIn        - packet from transport
     * @param identityManager - resolves user identities from the packet values
     * @return parsed packet
     * @throws TransportException when cannot parse the packet
     */
    static final SessionEvent parseFrom(InboundPacket packetIn, IdentityManager identityManager) throws TransportException {
        // Both start as null so that a missing pair shows up after the loop; only dataYab is
        // enforced there.
        String dataYab = null;
        UserUid ownerUid = null;

        Enumeration pairs = packetIn.getPairs();
        while (pairs.hasMoreElements()) {
            YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            switch( pair.getKey() ) {
                case 5:
                    // The owner parsed so far is passed as the fallback argument, so a repeated
                    // key-5 pair is resolved against the earlier result.
                    ownerUid = identityManager.parseOwnerUidOr(pair.getValue(), ownerUid);
                    break;
                case 203:
                    // If key 203 repeats, the last value wins.
                    dataYab = pair.getValue();
                    break;
                case 13: // unused
                    break;
                default:
                    // Unknown keys never fail the parse; they are logged only when logParseUnused
                    // is set.
                    if( logParseUnused ) logUnusedPair(packetIn.getAction(), pair);
                    break;
            }
        }
        // A packet without key 203 aborts with the packet dump in the message, while an empty
        // payload string still passes.
        if (null == dataYab) {
            throw new TransportException("No AB data found in:\n" + packetIn);
        }
        return new AbOwnerUpdatePacket(packetIn, ownerUid, dataYab);
    }
}
