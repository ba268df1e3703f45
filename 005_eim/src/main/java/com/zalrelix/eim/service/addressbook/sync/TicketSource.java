package com.zalrelix.eim.service.addressbook.sync;

/**
 * Hands out the Passport ticket that the address book and storage SOAP requests carry.
 */
public interface TicketSource {
   /**
    * The ticket, never null; empty when the session holds none.
    */
   String getTicket();
}
