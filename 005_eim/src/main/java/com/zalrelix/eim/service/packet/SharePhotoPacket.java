/*
 * Builds an outgoing SHARE_PHOTO packet with AVAILABLE state from an owner to a recipient.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

public final class SharePhotoPacket extends ActionPacket {
    private SharePhotoPacket(long session, YimPacket.PacketPairs pairs) {
        super(session, MessageType.SHARE_PHOTO, PresenceState.AVAILABLE, pairs);
    }

    /**
     * Both uids are required, otherwise NullPointerException is thrown. The payload holds key 1
     * owner, key 5 recipient, and the fixed integers 1 under key 221 and 3 under key 222.
     */
    static final ActionPacket createSharePhoto(long session, UserUid uidOwner, UserUid uidTo) {
        if (null == uidOwner) {
            throw new NullPointerException("uidUserOwner");
        }
        if (null == uidTo) {
            throw new NullPointerException("uidUserTo");
        }

        final int sizeKey = 4;
        YimPacket.PacketPairs vector = YimPacket.createPairList(sizeKey);

        vector.addUidPair(1, uidOwner);
        vector.addUidPair(5, uidTo);
        vector.addIntPair(221, 1);
        vector.addIntPair(222, 3);

        return new SharePhotoPacket(session, vector);
    }

}
