package com.zalrelix.eim.service.addressbook.session;

import com.zalrelix.eim.service.addressbook.sync.AddressBookSync;
import com.zalrelix.eim.service.addressbook.sync.TicketSource;
import com.zalrelix.eim.service.messenger.store.OfflineMessageStore;
import com.zalrelix.eim.service.msn.ServiceListener;

/**
 * An MSN session as the address book and roaming profile web services see it: the ticket their
 * SOAP headers carry, the store their replies go to, and the service session they work for.
 */
public interface MsnSession {
   /**
    * The source of the ticket the SOAP requests are signed with.
    */
   TicketSource getTicketSource();

   /**
    * Whether the session is still connected; replies that come later are dropped.
    */
   boolean isOpen();

   /**
    * Where the address book replies go.
    */
   OfflineMessageStore getStore();

   /**
    * Told when the address book has been loaded and the initial commands queued.
    */
   Callback getCallback();

   /**
    * The service session of the account.
    */
   ServiceListener getService();

   /**
    * Told when the owner's roaming profile changed on the server.
    */
   Notifier getNotifier();

   interface Callback {
      void onReady();
   }

   interface Notifier {
      void notifyChanged();
   }
}
