/*
 * Turns an inbound conference-message packet into an immutable event holding recipient, sender,
 * conference uid and text. The static parse walks the packet's key/value pairs once. It then
 * checks the text and the conference uid before calling the private constructor. Recipient and
 * sender may stay null, but a missing text or conference uid makes the parse fail with
 * TransportException.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;

public class ConferenceMessagePacket extends SessionEvent implements HasRecipient {

    private final UserUid recipient;
    private final UserUid sender;
    private final ConferenceUid conferenceUid;
    private final String text;

    private ConferenceMessagePacket(InboundPacket packet, UserUid recipient, ConferenceUid uid, UserUid sender, String text) {
        super(PacketType.ConferenceMessage, packet);
        this.recipient = recipient;
        this.conferenceUid = uid;
        this.sender = sender;
        this.text = text;
    }

    /**
     * Called from the SessionEvent constructor; any action other than CONFERENCE_MESSAGE makes
     * construction throw IllegalArgumentException.
     */
    @Override
    boolean isSupportedAction(MessageType ap) {
        return MessageType.CONFERENCE_MESSAGE == ap;
    }

    /**
     * @see HasRecipient#getRecipient()
     */
    public UserUid getRecipient() {
        return recipient;
    }

    public UserUid getSender() {
        return sender;
    }

    public ConferenceUid getConferenceUid() {
        return conferenceUid;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return super.toString() + "\nrecipient=" + recipient + ", sender=" + sender + ", uid=" + conferenceUid + ", text='" + text + '\'';
    }

    static final SessionEvent parse(InboundPacket packet,
        IdentityManager identity) throws TransportException {

        final Enumeration pairs = packet.getPairs();
        UserUid recipient = null;
        ConferenceUid conferenceUid = null;
        // Protocol used to read the sender uid under key 3; no pair in this packet overrides it.
        int fallbackProtocol = identity.getFallbackProtocolCode();
        String textContact = null;
        boolean textUtf = true;
        UserUid sender = null;

        while (pairs.hasMoreElements()) {
            final YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            switch (pair.getKey()) {
                // Passes the recipient parsed so far, initially null, as the alternative value.
                case 1: recipient = identity.parseOwnerUidOr(pair.getValue(), recipient); break;
                case 3: sender = identity.parseUidForProtocol(pair.getValue(), fallbackProtocol); break;
                case 14: textContact = pair.getValue(); break;
                case 57: conferenceUid =identity.createUidConference( pair.getValue()); break;
                // Text counts as UTF unless key 97 yields false; the flag only affects the warning
                // logged by checkTextEncoding.
                case 97: textUtf = pair.getBooleanValueOr(true); break;
                default:
                    if (logParseUnused) {
                        logUnusedPair(packet.getAction(), pair);
                    }
                    break;
            }
        }

        // checkTextEncoding returns the text unchanged and only logs when the UTF flag is false,
        // so a missing key 14 still reaches the null check below.
        final String text = checkTextEncoding(textContact, textUtf);
        if (null == text) {
            throw new TransportException("No text in packet: " + packet);
        }

        // Checked after the text, so a packet missing both reports the missing text.
        if(conferenceUid == null) {
            throw new TransportException("No conference's uid defined: " + packet);
        }

        return new ConferenceMessagePacket(packet, recipient, conferenceUid, sender, text);
    }

}
