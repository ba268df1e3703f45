package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPairs;

/**
 * Request the authentication key from the server.
 */
public final class AuthGetKeyPacket extends ActionPacket {
   /**
    * Create the AuthGetKey packet.
    * 
    * @param uid packet identifier
    * @param user user name
    */
   public AuthGetKeyPacket(long uid, UserUid user) {
      // The key request is always sent with AVAILABLE presence and carries nothing but the user
      // uid.
      super(uid, MessageType.AUTH_GETKEY, PresenceState.AVAILABLE, buildAttributes(user));
   }

   /**
    * Create the attributes list for auth get key packet.
    * 
    * @param user user name
    * @return default attributes list
    */
   private static final PacketPairs buildAttributes(UserUid user) {
      // The list holds exactly one pair: the user uid under key 1.
      final PacketPairs attributes = YimPacket.createPairList(1);
      attributes.addUidPair(1, user); // key 1

      return attributes;
   }
}
