/*
 * Outgoing PICTURE_CHECKSUM packet, sent with AVAILABLE state, announcing a user's picture
 * checksum.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

final class PictureChecksumPacket extends ActionPacket {
    
    PictureChecksumPacket(long session, UserUid uidFrom, 
                                       String checksum) {
        super(session, MessageType.PICTURE_CHECKSUM, 
            PresenceState.AVAILABLE, buildChecksumPayload(uidFrom, checksum));
    }

    /**
     * Builds three pairs: key 1 the sender uid, key 192 the checksum and key 212 fixed to 1. A
     * null checksum throws NullPointerException here, before the parent constructor runs.
     */
    private static PacketPairs buildChecksumPayload(UserUid uidFrom, 
                                                          String checksum) {
        if (null == checksum) {
            throw new NullPointerException("checksum");
        }
        
        final int sizeKey = 3;
        PacketPairs vector = YimPacket.createPairList(sizeKey);

        vector.addUidPair(1, uidFrom);
        vector.addPair(192, checksum);
        vector.addIntPair(212, 1);
        
        return vector;
    }


}
