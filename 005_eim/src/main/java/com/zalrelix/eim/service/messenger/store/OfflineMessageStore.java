package com.zalrelix.eim.service.messenger.store;

import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.ClientSession;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

/**
 * Where the replies of the address book web service go: the contact list, its groups and
 * pending invitations, the commands the notification connection must send in turn, and errors.
 */
public interface OfflineMessageStore {
   /**
    * The service (a ServiceContext) the store works for.
    */
   Object getServiceContext();

   /**
    * The signed-in user: login name, capability flags and display picture.
    */
   ClientSession getPersonalInfo();

   /**
    * The protocol version the notification connection speaks.
    */
   RequestQueue getRequestQueue();

   /**
    * Queues a command for the notification connection.
    */
   void enqueue(ParamCommand command);

   /**
    * Takes the whole contact list read from the address book.
    */
   void publishModel(AddressBookModel model);

   /**
    * A contact asks to add the user, with its invitation text or null.
    */
   void addPendingInvite(UidUser uid, String message);

   void addGroup(UidGroup group);

   void removeGroup(UidGroup group);

   void renameGroup(UidGroup newGroup, UidGroup oldGroup);

   /**
    * The contact was put into the group of the list.
    */
   void updateGroupMembership(EIMUser user, UidGroup group, ContactListType list);

   /**
    * The contact was taken out of the group of the list.
    */
   void updateGroupMembership(UidUser uid, UidGroup group, ContactListType list);

   void updateDetails(UidUser uid, EIMDetailsUser details);

   /**
    * A request failed on the way or its reply could not be read.
    */
   void reportException(Throwable error);

   /**
    * The service refused a request.
    */
   void reportError(Exception error);
}
