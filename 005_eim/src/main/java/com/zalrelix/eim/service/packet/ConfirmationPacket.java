package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPairs;

/**
 * Create the packet for sending message confirmation.
 * Receiver has successfully received the message.
 */

public class ConfirmationPacket extends ActionPacket {
/**
 * Create the confirmation packet.
 */
   public ConfirmationPacket(long handle, UserUid sender,
						                   UserUid recipient,
						                   String messageId,
						                   int status) {
      // Confirmations are always sent with AVAILABLE presence, whatever the sender's state.
      super(handle, MessageType.CONFIRMATION, PresenceState.AVAILABLE,
				    buildAttributes(sender, recipient, messageId, status));
   }

/**
 * Create the attributes list for confirmation packet
 */
   private static final PacketPairs buildAttributes(UserUid sender, UserUid recipient, String mstKey, int status) {

      final PacketPairs attributes = YimPacket.createPairList(5);
      attributes.addUidPair(1, sender);
      attributes.addUidPair(5, recipient);
      // The message id must sit between the 302 and 303 pairs, and all three carry tag 430. Keep
      // the order begin, id, end.
      attributes.addIntPair(302, 430); // begin message group
      attributes.addPair(430, mstKey);
      attributes.addIntPair(303, 430); // end message group
      attributes.addIntPair(450, status);
      return attributes;
   }
}
