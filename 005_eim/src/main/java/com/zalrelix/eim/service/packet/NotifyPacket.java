/*
 * Builds outgoing NOTIFY packets for typing and webcam-invite notices. Both factory methods build
 * the same five-pair payload through buildNotifyPayload and wrap it in a packet whose action and
 * state are both NOTIFY.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

/** 
 * Notification packet. 
 */
public class NotifyPacket extends ActionPacket  {
    
    
    /** Value for representing unused values in packet field. */
    static final int NO_VALUE = -1;
    
    /** Value for disabled notification. */
    static final int DISABLED = 0;
    
    /** Value for enabled notification. */
    static final int ENABLED = 1;

    /** Constructor with fixed state NOTIFY. */
    private NotifyPacket(long session, PacketPairs payload) {
        super(session, MessageType.NOTIFY, PresenceState.NOTIFY, payload);
    }

    /**
     * Pairs are appended in a fixed order: 49 kind value, 1 sender, 14 text, 13 enabled flag, 5
     * recipient. The text is a single space for Typing and "-1" for WebCamInvite; any other kind
     * throws IllegalArgumentException before a pair list is made.
     */
    private static final PacketPairs buildNotifyPayload(UserUid uidUserSender,
        UserUid uidUserRecipient, NotifyKind type, boolean enabled) {
      
        String smsText = " ";
        switch (type) {
        case Typing: {
            smsText = " ";
        } break;
        case WebCamInvite: {
            smsText = "-1";
        } break;

        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }

        // Capacity hint matching the five pairs added below.
        final int sizeKey = 5;
        PacketPairs pairs = YimPacket.createPairList(sizeKey);
        pairs.addPair(49, type.getValue());
        pairs.addUidPair(1, uidUserSender);
        pairs.addPair(14, smsText);
        pairs.addIntPair(13, enabled ? ENABLED : DISABLED);
        pairs.addUidPair(5, uidUserRecipient);
        
        return pairs;
    }

    /** Creates enabled or disabled typing notification.
     * @param typing - new typing state.
     * @param uidUserSender - sender user uid.
     * @param uidUserRecipient - destination user uid.
     */
    static final ActionPacket createTypingNotification(long session, 
            UserUid uidUserSender, UserUid uidUserRecipient, boolean typing) {
        // Key 13 becomes 1 while typing and 0 when typing stops.
        final PacketPairs pairs = buildNotifyPayload(uidUserSender, uidUserRecipient, 
            NotifyKind.Typing, typing);
        return new NotifyPacket(session, pairs);
    }



    static final ActionPacket createWebCamInviteNotification(long session,
            UserUid uidUserSender, UserUid uidUserRecipient) {
        // The invite is always sent with the flag off, so key 13 holds 0.
        final boolean enabled = false;
        final PacketPairs pairs = buildNotifyPayload(uidUserSender, uidUserRecipient, 
            NotifyKind.WebCamInvite, enabled);
        return new NotifyPacket(session, pairs);
    }

}
