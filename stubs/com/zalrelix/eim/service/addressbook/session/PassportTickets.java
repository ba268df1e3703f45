/*
 * Stand-in for the Passport / Windows Live sign-in service (the SSO ticket request of MSNP13 and
 * later), which can't be had: it answers as a machine without that service, so it holds no
 * ticket and hands out an empty one. The address book and storage services then refuse the SOAP
 * requests, and the code that posts them takes its error paths.
 * For the TWN sign-in of MSNP8-12 it hands out the ticket that the MSN server stand-in
 * (im.msn.MsnServer) checks: the MD5 of the challenge and the password, in hex.
 */
package com.zalrelix.eim.service.addressbook.session;

import com.zalrelix.eim.service.addressbook.sync.TicketSource;
import com.zalrelix.eim.util.text.IdValidator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PassportTickets implements TicketSource {

   public String getTicket() {
      return "";
   }

   /**
    * The ticket of a TWN sign-in for the challenge of the notification server's USR TWN S.
    */
   public static String ticketFor(String login, String password, String challenge) {
      try {
         MessageDigest md5 = MessageDigest.getInstance("MD5");
         return "t=" + IdValidator.toHex(md5.digest((challenge + password).getBytes(StandardCharsets.UTF_8)));
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }
}
