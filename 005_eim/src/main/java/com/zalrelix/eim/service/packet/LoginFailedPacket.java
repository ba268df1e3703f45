package com.zalrelix.eim.service.packet;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.LoginException;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPair;

/**
 * Login failure notification, parsed from a server packet or created from a login error.
 */
public final class LoginFailedPacket extends SessionEvent implements HasRecipient {
   static final int LOGIN_SUCCESS = 0;

   static final int ERROR_CODE_1    = 1;
   static final int ERROR_CODE_3    = 3;
   static final int ERROR_CODE_13   = 13;
   static final int ERROR_CODE_14   = 14;


   static final int ERROR_CODE_99   = 99;
   static final int ERROR_CODE_1009 = 1009;
   static final int ERROR_CODE_1013 = 1013;
   static final int ERROR_CODE_1014 = 1014;
   static final int ERROR_CODE_1015 = 1015;
   /**
    * Used when the packet carries no key 66. It then maps to 101, like any unrecognised code.
    */
   public static final int NO_ERROR_CODE = -1;

   private final LoginException error;
   private URL authUrl = null;
   private UserUid user = null;

   /**
    * Parse the packet.
    * 
    * @param rsp response
    * @param ctx context
    */
   LoginFailedPacket(InboundPacket rsp, IdentityManager ctx) {
      // Every pair is scanned, so when a key repeats the last readable value wins.
      super(PacketType.LoginFailed, rsp);

      String info = null;
      int rc = NO_ERROR_CODE;

      final Enumeration attrs = rsp.getPairs();
      while (attrs.hasMoreElements()) {
         final PacketPair pair = (PacketPair) attrs.nextElement();

         switch (pair.getKey()) {
            case 20: // Auth2 URL
               final String mess = pair.getValue();
               try {
                  authUrl = new URL(mess);
               }
               catch (MalformedURLException me) {
                  // A malformed URL keeps the earlier authUrl, which is null if none was read.
                  if (logParse)
                     log.traceWarn(LogModule.YIM_PROTO, "Cannot get Auth2 URL from " + mess + ": " + me);
               }
               break;

            case 66: // error code
               rc = pair.getIntValueOr(rc);
               break;

            case 16: // error message
               info = pair.getValue();
               break;

            case 1: // user
               // A null fallback lets the check below substitute the login uid.
               user = ctx.parseOwnerUidOr(pair.getValue(), (UserUid) null);
               break;

            default:
               if (logParseUnused)
                  logUnused(pair);
         }
      }

      if (null == user)
         user = ctx.getLoginUid(); //Packet has no user name or it is malformed - use one from login info

      // Server code 0 makes mapErrorCode throw IllegalStateException, so a failure packet claiming
      // success cannot be constructed.
      final int errCode = mapErrorCode(rc);

      // 101 covers both unmapped codes and a missing code. It is logged, but the packet is still
      // built.
      if (errCode == 101) // unrecognised server code
         log.traceErrFlagged(LogModule.YIM_PROTO, "Unknown login/disconnect error: " + rc +
                             " for user " + user + " in packet:\n" + rsp, false);

      error = new LoginException(errCode, info, user);
   }

   /**
    * Create the packet from a login error reported by lower layers.
    * 
    * @param error login error from lower YIM layers
    */
   public LoginFailedPacket(LoginException error) {
      // This path never sets user or authUrl, so getRecipient and getAuthUrl return null.
      super(PacketType.LoginFailed, PresenceState.ERROR);

      this.error = error;
   }

   @Override
   boolean isSupportedAction(MessageType action) {
      if (MessageType.AUTH_LOGIN == action || MessageType.LOGIN_FAILED == action)
         return true;

      return false;
   }

   /**
    * Map server provided error code to the client visible one.
    * 
    * @param serverCode server error code
    * @return client error code for notification API
    */
   private static final int mapErrorCode(int serverCode) {
      int errCode;

      // For example, server code 3 gives 102, 1014 gives 1, and any code not listed, such as 1 or
      // 1009, gives 101.
      switch (serverCode) {
         case 0:
            throw new IllegalStateException("Login was successful");

         case ERROR_CODE_3:
            errCode = 102;
            break;

         case ERROR_CODE_13:
            errCode = 103;
            break;

         case ERROR_CODE_14:
            errCode = 104;
            break;

         case ERROR_CODE_99:
            errCode = 105;
            break;
            
         case ERROR_CODE_1014:
            errCode = 1;
            break;
          
         case ERROR_CODE_1015:
            errCode = 2;
            break;

         default:
            errCode = 101; // unknown error
      }

      return errCode;
   }

   @Override
   public UserUid getRecipient() {
      return user;
   }

   /**
    * @return the error
    */
   public final LoginException getError() {
      return error;
   }

   /**
    * @return the authUrl
    */
   public final URL getAuthUrl() {
      return authUrl;
   }
   
   @Override
   public String toString() {
      return super.toString() + "\nuidUser=" + user + ", error=" + error.toString() + ", url=" + authUrl;
   }
}
