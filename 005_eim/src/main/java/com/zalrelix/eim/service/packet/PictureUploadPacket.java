/*
 * Builds the outgoing PICTURE_UPLOAD action. The pairs describe the upload, and the raw picture
 * bytes are kept apart and returned by toBytes for the codec's BinaryPacket handling.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

final class PictureUploadPacket extends ActionPacket implements BinaryPacket {
    /**
     * 60 * 60 * 24 * 7 = 604800, sent as a long under key 38.
     */
    private static final long PICTURE_TTL = 60L * 60 * 24 * 7;// 7 days

    private final byte[] pictureData;

    PictureUploadPacket(long idSequence, UserUid to, String pictureFileName, byte[] pictureData) {
        super(idSequence, MessageType.PICTURE_UPLOAD, PresenceState.AVAILABLE, buildData(to, pictureFileName, pictureData));

        this.pictureData = pictureData;
    }

    private static final YimPacket.PacketPairs buildData(UserUid to, String fileName, byte[] pictureData) {
        // Empty data is rejected before any pair is built, and a null array fails here with
        // NullPointerException.
        if (pictureData.length <= 0) {
            throw new IllegalArgumentException("Picture data is empty");
        }
        final YimPacket.PacketPairs pairs = createPairList(6);
        pairs.addUidPair(1, to);
        pairs.addLongPair(38, PICTURE_TTL);
        // The recipient is sent twice, under keys 1 and 0, and key 28 carries the byte count of
        // the picture.
        pairs.addUidPair(0, to);
        pairs.addIntPair(28, pictureData.length);
        pairs.addPair(27, fileName);
        pairs.addPair(14, "");
        return pairs;
    }

    public byte[] toBytes() {
        return pictureData;
    }

}
