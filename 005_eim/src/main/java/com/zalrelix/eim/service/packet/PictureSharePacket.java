/*
 * Builds the outgoing PICTURE action that tells another user about a picture share. A URL and a
 * checksum are sent only for share type 2.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

import java.net.URL;

final class PictureSharePacket extends ActionPacket {

    PictureSharePacket(long idSequence, UserUid user, UserUid to, int shareType, URL urlContent, String checksum) {
        super(idSequence, MessageType.PICTURE, PresenceState.AVAILABLE, buildData(user, to, shareType, urlContent, checksum));
    }

    private static YimPacket.PacketPairs buildData(UserUid user, UserUid to, int shareType, URL urlContent, String checksum) {
        final boolean isPictureSet;
        // Only share types 0 and 2 can be sent: 0 sends neither URL nor checksum, and 2 sends
        // both. Any other value, such as 1, throws IllegalArgumentException before a pair is
        // built.
        switch (shareType) {
            case 0:
                isPictureSet = false;
                break;
            case 2:
                isPictureSet = true;
                break;
            default:
                throw new IllegalArgumentException("Cannot send type picture share=" + shareType);
        }

        final YimPacket.PacketPairs data = createPairList(5);
        data.addUidPair(1, user);
        data.addUidPair(5, to);
        // Key 13 is always 2, whatever the share type.
        data.addIntPair(13, 2);
        if (isPictureSet) {
            // photo
            data.addUrlPair(20, urlContent);
            data.addPair(192, checksum);
        }
        return data;
    }
}
