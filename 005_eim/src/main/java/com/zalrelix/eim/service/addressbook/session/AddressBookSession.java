package com.zalrelix.eim.service.addressbook.session;

import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.GroupRemovedEvent;
import com.zalrelix.eim.service.addressbook.sync.AddressBookSync;
import com.zalrelix.eim.service.addressbook.sync.OwnerProfileManager;
import com.zalrelix.eim.service.addressbook.sync.TicketSource;
import com.zalrelix.eim.service.messenger.store.OfflineMessageStore;
import com.zalrelix.eim.service.msn.ClientSession;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.command.ParamCommand;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The address book and roaming profile of one MSN service session (MSNP13 and later): the SOAP
 * replies go to the service session through the stores its notification replies use, and the
 * commands they call for go out on its notification connection. Once the address book is loaded
 * the owner's roaming profile is read; a changed profile is announced to the contacts.
 */
public final class AddressBookSession implements MsnSession, MsnSession.Callback, MsnSession.Notifier,
        OfflineMessageStore {

   /** The session of each service session, replaced at each sign-in */
   private static final Map<ServiceListener, AddressBookSession> sessions =
           new WeakHashMap<ServiceListener, AddressBookSession>();

   private final ServiceListener service;
   private final TicketSource tickets = new PassportTickets();
   private final AddressBookSync addressBook;
   private final OwnerProfileManager profile;

   private AddressBookSession(ServiceListener service) {
      this.service = service;
      this.addressBook = new AddressBookSync(this);
      this.profile = new OwnerProfileManager(this);
   }

   /**
    * Starts a new session for the signed-in service session and requests its address book.
    */
   public static void open(ServiceListener service) {
      AddressBookSession session = new AddressBookSession(service);
      synchronized (sessions) {
         sessions.put(service, session);
      }
      session.addressBook.fetchMemberships();
   }

   /**
    * The session of the service session, a new one if it has none yet.
    */
   public static AddressBookSession of(ServiceListener service) {
      synchronized (sessions) {
         AddressBookSession session = sessions.get(service);
         if (null == session) {
            session = new AddressBookSession(service);
            sessions.put(service, session);
         }
         return session;
      }
   }

   /**
    * The owner's roaming profile, which personal message updates are written to.
    */
   public OwnerProfileManager getWriter() {
      return profile;
   }

   // ---------------------------------------------------------------- MsnSession

   public TicketSource getTicketSource() {
      return tickets;
   }

   public boolean isOpen() {
      return service.isReady();
   }

   public OfflineMessageStore getStore() {
      return this;
   }

   public Callback getCallback() {
      return this;
   }

   public ServiceListener getService() {
      return service;
   }

   public Notifier getNotifier() {
      return this;
   }

   /**
    * The address book is loaded: the owner's profile comes next.
    */
   public void onReady() {
      profile.initProfile();
   }

   /**
    * The owner's profile changed: the contacts are told through the address book.
    */
   public void notifyChanged() {
      addressBook.sendDynamicItemUpdate();
   }

   // ---------------------------------------------------------------- OfflineMessageStore

   private com.zalrelix.eim.service.msn.listener.OfflineMessageStore replies() {
      return (com.zalrelix.eim.service.msn.listener.OfflineMessageStore) service;
   }

   private com.zalrelix.eim.service.msn.handler.OfflineMessageStore lists() {
      return (com.zalrelix.eim.service.msn.handler.OfflineMessageStore) service;
   }

   public Object getServiceContext() {
      return replies().getServiceContext();
   }

   public ClientSession getPersonalInfo() {
      return service.getProfile();
   }

   public RequestQueue getRequestQueue() {
      return service.getAccount();
   }

   public void enqueue(ParamCommand command) {
      service.sendCommand(command);
   }

   public void publishModel(AddressBookModel model) {
      replies().setAddressBook(model);
   }

   public void addPendingInvite(UidUser uid, String message) {
      lists().setPending(uid, message);
   }

   public void addGroup(UidGroup group) {
      replies().addGroup(group);
   }

   public void removeGroup(UidGroup group) {
      ((ServiceContext) getServiceContext()).notifyListeners(new GroupRemovedEvent(ContactListType.MAIN_TYPE, group));
   }

   public void renameGroup(UidGroup newGroup, UidGroup oldGroup) {
      ((com.zalrelix.eim.service.msn.session.OfflineMessageStore) service).bindGroup(newGroup, oldGroup);
   }

   public void updateGroupMembership(EIMUser user, UidGroup group, ContactListType list) {
      lists().addToGroup(user, group, list);
   }

   public void updateGroupMembership(UidUser uid, UidGroup group, ContactListType list) {
      lists().addToGroup(uid, group, list);
   }

   public void updateDetails(UidUser uid, EIMDetailsUser details) {
      replies().updateDetails(uid, details);
   }

   public void reportException(Throwable error) {
      reportError(error instanceof Exception ? (Exception) error : new Exception(error));
   }

   public void reportError(Exception error) {
      replies().reportError(error);
   }
}
