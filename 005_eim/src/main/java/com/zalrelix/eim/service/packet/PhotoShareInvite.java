/*
 * Turns an inbound photo-share packet into a session event. parseInvite walks the pairs to pick up
 * the action (key 0xDE), the sender (key 4) and the recipient (key 5). It then requires a sender
 * and branches on the action. Only an invite produces an event; the constructor is private, so
 * parseInvite is the only way to create one.
 */
package com.zalrelix.eim.service.packet;

import java.util.Enumeration;

import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPair;

public final class PhotoShareInvite extends SessionEvent implements HasRecipient {
   static final int ACTION_INVITE  = 1;
   static final int ACTION_ACCEPT  = 2;
   static final int ACTION_DECLINE = 3;
   static final int ACTION_CANCEL  = 4;
   static final int ACTION_CLOSE   = 5;

   static final int ACTION_NONE = -1;

   private final UserUid recipient;
   private final UserUid sender;

   private PhotoShareInvite(InboundPacket from, UserUid recipient, UserUid sender) {
      super(PacketType.SharePhotoInvite, from);

      this.recipient = recipient;
      this.sender = sender;
   }

   public UserUid getRecipient() {
      return recipient;
   }

   public UserUid getSender() {
      return sender;
   }

   @Override
   boolean isSupportedAction(MessageType action) {
      // Accepts only SHARE_PHOTO actions; every other message type is reported as unsupported.
      if (MessageType.SHARE_PHOTO == action)
         return true;

      return false;
   }

   @Override
   public String toString() {
      return super.toString() + " from=" + sender + " recipient=" + recipient;
   }

   static SessionEvent parseInvite(InboundPacket packet, IdentityManager identity) throws TransportException {
      UserUid recipient = null;
      UserUid sender = null;
      int action = ACTION_NONE;

      final Enumeration it = packet.getPairs();
      while (it.hasMoreElements()) {
         final PacketPair pair = (PacketPair) it.nextElement();

         switch (pair.getKey()) {
            case 0xDE: // Action
               // The current action is passed as the fallback, so a later unreadable pair does not
               // overwrite an earlier value.
               action = pair.getIntValueOr(action);
               break;

            case 4: // sender
               // The sender is parsed with the identity's fallback protocol code.
               sender = identity.parseUidForProtocol(pair.getValue(), identity.getFallbackProtocolCode());
               break;

            case 5: // recipient
               // The recipient is parsed as an owner uid, and the previous recipient is the
               // fallback, so it may stay null.
               recipient = identity.parseOwnerUidOr(pair.getValue(), recipient);
               break;

            default:
               if (logParseUnused)
                  logUnusedPair(packet.getAction(), pair);
         }
      }

      // A packet without a usable sender is rejected whatever its action.
      if (null == sender)
         throw new TransportException("Unknown sender in packet:\n" + packet);

      // Action 1 builds the event, and actions 2 to 5 are known but unsupported. Any other value
      // throws a TransportException. For example, a packet with no 0xDE pair keeps ACTION_NONE
      // (-1) and reaches the default branch.
      switch (action) {
         case ACTION_INVITE:
            return new PhotoShareInvite(packet, recipient, sender);

         case ACTION_ACCEPT:
         case ACTION_DECLINE:
         case ACTION_CANCEL:
         case ACTION_CLOSE:
            throw new UnsupportedActionException(packet);

         default:
            throw new TransportException("Unknown photo share action " + action + " in packet:\n" + packet);
      }
   }
}
