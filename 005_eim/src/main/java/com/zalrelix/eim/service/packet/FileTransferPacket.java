/*
 * Builds outgoing file transfer packets for a session. The two static factories fill a pair list
 * and pass it to the private constructor, which marks every packet as a Y7_FILETRANSFER action in
 * the AVAILABLE state. Both factories put the sender under key 1, the recipient under key 5 and
 * the transfer id under key 265, then add an action code under key 222. One factory answers an
 * existing transfer; the other offers a new list of files.
 */
package com.zalrelix.eim.service.packet;

import java.util.Set;

import com.zalrelix.eim.model.transfer.SharedFile;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPairs;

final class FileTransferPacket extends ActionPacket {
   private static final int FILE_LIST_TAG = 0x10C;

  
   private FileTransferPacket(long id, PacketPairs attrs) {
	      super(id, MessageType.Y7_FILETRANSFER, PresenceState.AVAILABLE, attrs);
	   }
	   
  
   
   
   /**
    * Accepts only the cancel, accept and reject actions; any other value throws before a packet is
    * built.
    */
   static final ActionPacket createFileAction(long id, int action, UserUid sender,
         UserUid recipient, String transferId) {

      final PacketPairs attrs = YimPacket.createPairList(4);
      attrs.addUidPair(1, sender);
      attrs.addUidPair(5, recipient);
      attrs.addPair(265, transferId);

      switch (action) {
         case FileTransferSessionPacket.FT_CANCEL:
         case FileTransferSessionPacket.FT_ACCEPT:
         case FileTransferSessionPacket.FT_REJECT:
            attrs.addIntPair(222, action);
            break;
         default:
            throw new IllegalArgumentException("Unsupported FT action: " + action);
      }

      return new FileTransferPacket(id, attrs);
   }

   /**
    * Create a file transfer invite packet listing the given files.
    */
   static final ActionPacket createFileList(long id, UserUid sender,
         UserUid recipient, String inviteMsg, String ftid, Set<SharedFile> fset) {

      final int fcount = fset.size();
      // An empty set is refused up front, so the count under key 266 is never zero.
      if (fcount <= 0)
         throw new IllegalArgumentException("List with files is empty");

      final PacketPairs attrs = YimPacket.createPairList(6);
      attrs.addUidPair(1, sender);
      attrs.addUidPair(5, recipient);

  
      attrs.addPair(265, ftid);
      attrs.addIntPair(222, FileTransferSessionPacket.FT_RECEIVE);

      // The invite text is added only when it is given, so the packet has no key 14 for a null
      // message.
      if (null != inviteMsg)
         attrs.addPair(14, inviteMsg);



      // number of files
      attrs.addIntPair(266, fcount);
// begin file list group
      attrs.addIntPair(302, FILE_LIST_TAG);

      // Each file is wrapped in its own 300/301 pair inside the 302/303 group. For example, two
      // files give 266=2, then 302, then 300, 27, 28, 301 twice, then 303. A file whose size is
      // zero or negative throws midway, so no packet is returned.
      for (SharedFile file : fset) {
         if (file.getSize() <= 0L)
            throw new IllegalArgumentException("Invalid file size: " + file);

         attrs.addIntPair(300, FILE_LIST_TAG);

         attrs.addPair(27, file.getName());
         attrs.addLongPair(28, file.getSize());

         attrs.addIntPair(301, FILE_LIST_TAG);
      }

      attrs.addIntPair(303, FILE_LIST_TAG); // end of file list group

      return new FileTransferPacket(id, attrs);
   }


}
