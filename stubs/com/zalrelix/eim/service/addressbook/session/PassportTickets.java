/*
 * Stand-in for the Passport / Windows Live sign-in service (the SSO ticket request of MSNP13 and
 * later), which can't be had: it answers as a machine without that service, so it holds no
 * ticket and hands out an empty one. The address book and storage services then refuse the SOAP
 * requests, and the code that posts them takes its error paths.
 */
package com.zalrelix.eim.service.addressbook.session;

import com.zalrelix.eim.service.addressbook.sync.TicketSource;

public final class PassportTickets implements TicketSource {

   public String getTicket() {
      return "";
   }
}
