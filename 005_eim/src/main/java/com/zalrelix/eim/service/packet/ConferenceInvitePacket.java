/*
 * Turns an inbound conference invitation packet into an immutable event. create accepts only the
 * two invite actions and passes the packet to parseConferenceInvite. That method picks the event
 * type from the packet's presence status and walks the key/value pairs once, collecting recipient,
 * inviter, conference uid, hash, message text and the invited and participant sets. It rejects the
 * packet unless an inviter, a conference uid and at least one invited user were found. The
 * collected values go unchanged into the private constructor, and the getters hand them back as
 * they are.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ConferenceInvitePacket extends SessionEvent implements HasRecipient {

    public static final String CONF_HASH_NAME = "YimConfHash";

    private final UserUid recipient;
    private final boolean isNew;
    private final UserUid inviter;
    private final ConferenceUid uid;
    private final String hash;
    private final Set<UidUser> participants;
    private final Set<UidUser> invited;
    private final String text;

@Override
    boolean isSupportedAction(final MessageType action) {
        return (MessageType.CONFERENCE_INVITE == action || MessageType.CONFERENCE_ADD_INVITE == action);
    }

    /**
     * Stores the sets without copying, so the getters return the same LinkedHashSet instances the
     * parser filled, in pair order.
     */
    private ConferenceInvitePacket(final PacketType type, final InboundPacket packet, final UserUid recipient, final boolean isNew,
        final UserUid inviter, final ConferenceUid uid, final String hash, final Set invited, final Set participants,
        final String text) {

        super(type, packet);
        this.recipient = recipient;
        this.isNew = isNew;
        this.inviter = inviter;
        this.uid = uid;
        this.hash = hash;
        this.participants = participants;
        this.invited = invited;
        this.text = text;
    }

    public boolean isNew() {
        return this.isNew;
    }
    public UserUid getRecipient() {
        return this.recipient;
    }

    public UserUid getInviter() {
        return this.inviter;
    }

    public ConferenceUid getUid() {
        return this.uid;
    }

    public String getHash() {
        return this.hash;
    }

    public Set<UidUser> getInvited() {

        return this.invited;
    }

    public Set<UidUser> getParticipants() {
        return this.participants;
    }

    public String getText() {
        return this.text;
    }

@Override
    public String toString() {
        return new StringBuilder().append(super.toString()).append("\nrecipient=").append(this.recipient).append(", isNew=")
            .append(this.isNew).append(", inviter=").append(this.inviter).append(", uid=").append(this.uid).append("\n\thash='")
            .append(this.hash).append('\'').append(", text='").append(this.text).append('\'')
            .append(DbgEx.toString("\n\tlistInvited=", this.invited, 0)).toString();
    }

    private static final SessionEvent parseConferenceInvite(final InboundPacket packet, final IdentityManager um)
        throws TransportException {

        PacketType packetType;
        final PresenceState contactState = packet.getStatus();

        // BRB status yields ConferenceInvite and AUTOAWAY yields ConferenceInviteOther; any other
        // status is logged as an error but still parsed as ConferenceInvite rather than rejected.
        switch (contactState) {
        case BRB:
            packetType = PacketType.ConferenceInvite;
            break;

        case AUTOAWAY:
            packetType = PacketType.ConferenceInviteOther;
            break;

        default:
            ConferenceInvitePacket.log.traceErr(EIMLogger.LogModule.YIM_PROTO, "Receives unknown invitation status " + packet);
            packetType = PacketType.ConferenceInvite;
            break;
        }

        final Enumeration enumeration = packet.getPairs();
        UserUid recipient = null;
        UserUid inviter = null;
        ConferenceUid uid = null;
        final int fallbackProtocol = um.getFallbackProtocolCode();
        String invite_msg = null;
        String text = null;
        // Defaults to true, so checkTextEncoding receives true when the packet carries no key 97
        // pair.
        boolean isUtf = true;
        String hash = null;

        // LinkedHashSet keeps users in the order they appear in the packet and drops repeats.
        final Set<UidUser> invitedUids = new LinkedHashSet<UidUser>();
        final Set<UidUser> participantUids = new LinkedHashSet<UidUser>();

        while (enumeration.hasMoreElements()) {
            final YimPacket.PacketPair pair = (YimPacket.PacketPair)enumeration.nextElement();
            final int fieldId = pair.getKey();

            switch (fieldId) {
            case 1:
                // The recipient collected so far is passed along as the second argument to
                // parseOwnerUidOr.
                recipient = um.parseOwnerUidOr(pair.getValue(), recipient);
                break;

            case 13:
                // known field, intentionally ignored
                break;

            case 50:
                inviter = um.parseUidForProtocol(pair.getValue(), fallbackProtocol);
                break;

            case 51:
            // Keys 51 and 52 both add to the same invited set.
            case 52:
                //Invited
                final UserUid invitedUid = um.parseUidForProtocol(pair.getValue(), fallbackProtocol);
                // add runs before logParse is tested, so a duplicate is dropped whether or not
                // logging is on; continue and break both move on to the next pair here.
                if (false == invitedUids.add(invitedUid) && logParse) {
                    log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Invited User already exist in the list: " + invitedUid + " " + pair);
                    continue;
                }
                break;

            case 53:
                final UidUser participant = um.parseUidForProtocol(pair.getValue(), fallbackProtocol);
                if (false == participantUids.add(participant) && logParse) {
                    log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Participant already exist in the list: " + participant + " " + pair);
                    continue;
                }
                break;

            case 57:
                // A repeated key 57 replaces the earlier uid, so the last one wins, as for keys
                // 50, 58 and 233.
                uid = um.createUidConference(pair.getValue());
                break;

            case 58:
                invite_msg = pair.getValue();
                break;

            case 97:
                isUtf = pair.getBooleanValueOr(isUtf);
                break;

            case 233:
                hash = pair.getValue();
                break;

            // Unknown keys are reported only when logParseUnused is set; otherwise they are
            // skipped silently.
            default:
                if (ConferenceInvitePacket.logParseUnused) {
                    ConferenceInvitePacket.logUnusedPair(packet.getAction(), pair);
                    continue;
                }
                break;
            }
        }

        // Decoding waits until every pair is read because the key 97 flag may come after the key
        // 58 message; a packet without key 58 passes null here.
        text = SessionEvent.checkTextEncoding(invite_msg, isUtf);

        // Recipient, hash, text and participants may stay null or empty; only inviter, conference
        // uid and a non-empty invited set are required.
        if (null == inviter) {
            throw new TransportException("No conference's inviter defined: " + packet);
        }

        if (null == uid) {
            throw new TransportException("No conference's uid defined: " + packet);
        }

        if (invitedUids.size() <= 0) {
            throw new TransportException("List with invited is empty: " + packet);
        }

        // True for CONFERENCE_INVITE and false for CONFERENCE_ADD_INVITE, the only other action
        // create lets through.
        final boolean isNew =  MessageType.CONFERENCE_INVITE == packet.getAction();

        return new ConferenceInvitePacket(packetType, packet, recipient, isNew, inviter, uid, hash, invitedUids, participantUids, text);
    }

    /**
     * Entry point for this class: any action other than the two invite types is treated as a
     * caller error and throws IllegalArgumentException rather than TransportException.
     */
    static final SessionEvent create(final InboundPacket packet, final IdentityManager um) throws TransportException {
        final MessageType type = packet.getAction();

        switch (type) {
        case CONFERENCE_INVITE:
        case CONFERENCE_ADD_INVITE:
            return ConferenceInvitePacket.parseConferenceInvite(packet, um);

        default:
            throw new IllegalArgumentException("Invalid action " + packet.getAction());
        }
    }
}
