/*
 * Outgoing PICTURE_UPLOAD packet with a one-byte binary body, addressed from and to the same user.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Random;

final class PictureInfoRequest extends ActionPacket implements BinaryPacket {

    /**
     * Body returned by toBytes; its length is also sent as the picture size.
     */
    private static final byte[] CONTENT = new byte[]{121};

    PictureInfoRequest(long session, UserUid uidFrom) {
        super(session, MessageType.PICTURE_UPLOAD, 
            PresenceState.AVAILABLE, buildUploadPayload(uidFrom));
    }

    private static final PacketPairs buildUploadPayload(UserUid uidFrom) {
        final int sizeKey = 9;
        PacketPairs vector = YimPacket.createPairList(sizeKey);

        vector.addUidPair(1, uidFrom);
        vector.addUidPair(5, uidFrom);

        vector.addPair(27, "");
        vector.addPair(28, "0");
        vector.addPair(29, "");
        vector.addPair(38, "");
        vector.addIntPair(28, CONTENT.length);//Picture size
        // Random file name from ypt900.tmp to ypt999.tmp, since nextInt(100) yields 0 to 99.
        vector.addPair(27,
            "ypt" + (900 + new Random().nextInt(100)) + ".tmp");

        vector.addPair(14, "");

        return vector;
    }

    /**
     * Returns the same static array on every call.
     */
    public byte[] toBytes() {
        return CONTENT;
    }

}
