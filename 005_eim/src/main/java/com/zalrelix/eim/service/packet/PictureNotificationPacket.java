/*
 * Builds an outgoing PICTURE action packet with AVAILABLE status whose pairs hold the sender under
 * key 1 and the receiver under key 5. When no picture is given, key 13 is set to 1. Otherwise key
 * 13 is set to 3, and the picture URL under key 20 and its checksum under key 192 are added.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PictureShare;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

/**
    Picture sharing notification
 */
public final class PictureNotificationPacket extends ActionPacket {

    PictureNotificationPacket(final long pktNumber, final UserUid uidUserOwner, final UserUid uidUserOpposite,
            final PictureShare picture)
    {
        super(pktNumber, MessageType.PICTURE, PresenceState.AVAILABLE, buildPayload(uidUserOwner, uidUserOpposite, picture));
    }

    /**
     * Static because it runs inside the super(...) argument list, before the instance exists.
     */
    private static YimPacket.PacketPairs buildPayload(final UserUid uidUserOwner, final UserUid uidUserOpposite,
            final PictureShare pictureShared) {

        final YimPacket.PacketPairs pairs = YimPacket.createPairList(3);

        pairs.addUidPair(1, uidUserOwner);     // from

        pairs.addUidPair(5, uidUserOpposite);  // to

        if (null == pictureShared) {

            pairs.addIntPair(13, 1);
        }
        else {

            pairs.addIntPair(13, 3);

            pairs.addUrlPair(20, pictureShared.getPictureUrl());
            pairs.addPair(192, pictureShared.getChecksum());
        }

        return pairs;
    }
}
