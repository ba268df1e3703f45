/*
 * Builds the two outgoing file-transfer info packets. One describes a file and the other reports
 * an error; both are tied to the same session token under key 265.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

final class FileTransferInfoRequest extends ActionPacket {

    private FileTransferInfoRequest(long idSequence, PresenceState state, YimPacket.PacketPairs data) {
        super(idSequence, MessageType.Y7_FILETRANSFERINFO, state, data);
    }

    final static ActionPacket createFileInfo(long idSequence, UserUid user, UserUid to, String sessionToken, String fileName, String fileDescriptor) {
        final YimPacket.PacketPairs packetPairs = createPairList(6);
        packetPairs.addUidPair(1, user);
        packetPairs.addUidPair(5, to);
        packetPairs.addPair(265, sessionToken);
        packetPairs.addPair(27, fileName);
        // The fixed value 3 under key 249 goes with every file-info packet.
        packetPairs.addIntPair(249, 3);
        packetPairs.addPair(250, fileDescriptor);
        return new FileTransferInfoRequest(idSequence, PresenceState.AVAILABLE, packetPairs);
    }

    final static ActionPacket createErrorInfo(long idSequence, UserUid user, UserUid to, String sessionToken) {
        final YimPacket.PacketPairs packetPairs = createPairList(4);
        packetPairs.addUidPair(1, user);
        packetPairs.addUidPair(5, to);
        packetPairs.addPair(265, sessionToken);
        // The error variant sends -1 under key 66 and uses ERROR status instead of AVAILABLE.
        packetPairs.addIntPair(66, -1);
        return new FileTransferInfoRequest(idSequence, PresenceState.ERROR, packetPairs);
    }
}
