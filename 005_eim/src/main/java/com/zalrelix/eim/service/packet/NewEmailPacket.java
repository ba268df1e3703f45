/*
 * Parses a new-mail notification into a mail count and an optional sender name, sender address and
 * subject. The constructor reads keys 9, 18, 42 and 43 from the packet pairs, then fills in the
 * count when the packet gave none.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;

import java.util.Enumeration;

/**
 * Information about new email.
 *
 */
public final class NewEmailPacket extends SessionEvent{
    
    /**
     * -1 marks a count not yet known; the constructor replaces it whenever it is still negative
     * after parsing.
     */
    private int countMail = -1;
    private String nameSender = null;
    private String addressSender = null;
    private String subject = null;
    
    NewEmailPacket (InboundPacket incoming) throws TransportException {
        super(PacketType.NewEmail, incoming);
        final Enumeration en = incoming.getPairs();
        while (en.hasMoreElements()) {
            final YimPacket.PacketPair pair = (YimPacket.PacketPair) en.nextElement();
            switch (pair.getKey()) {
                // When getIntValueOr falls back to -1, the count is derived below as if key 9 were
                // absent.
                case 9: countMail = pair.getIntValueOr(-1); break;
                case 18: subject = pair.getValue(); break;
                case 42: addressSender = pair.getValue(); break;
                case 43: nameSender = pair.getValue(); break;
                default:
                    if (logParseUnused) {
                        logUnused(pair);
                    }
            }   
        }
        if (countMail < 0) { // no count in packet: derive it from the mail details
            // For example, a packet with only a subject gives a count of 1, while one with none of
            // the three details gives 0.
            countMail = (null == nameSender && null == addressSender && null == subject) ? 0 : 1;
        }
    }
    

    @Override
    boolean isSupportedAction(MessageType ap) {
        return ap == MessageType.NEWMAIL;
    }

    public int getCountMail() {
        return countMail;
    }

    public String getNameSender() {
        return nameSender;
    }

    public String getAddressSender() {
        return addressSender;
    }

    public String getSubject() {
        return subject;
    }
    
    @Override
    public String toString() {
        return super.toString() +
            "\ncountMail=" + countMail +
            ", nameSender='" + nameSender + '\'' +
            ", addressSender='" + addressSender + '\'' +
            ", subject='" + subject + '\'';
    }
    
}
