package com.zalrelix.eim.service.msn.handler;

import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.Session;

/**
 * Where the replies of the notification connection put the contact list, the user's state and
 * the switchboard sessions they open.
 */
public interface OfflineMessageStore {
    /**
     * The service (a ServiceContext) the store works for.
     */
    Object getContext();

    /**
     * Makes the changes stored so far known to the service.
     */
    void commit();

    void setState(EIMState state);

    void setSession(Session session);

    /**
     * Takes the finished contact list; null marks that every contact and group has arrived.
     */
    void setAddressBook(AddressBookModel addressBook);

    void addUser(UidUser user);

    void addToGroup(EIMUser user, UidGroup group, ContactListType list);

    void addToGroup(UidUser user, UidGroup group, ContactListType list);

    void setUserDetails(UidUser user, EIMDetailsUser details);

    /**
     * Marks the contact as waiting for the user's answer to its request.
     */
    void setPending(UidUser user, String message);

    /** Contacts received so far */
    int getContactCount();

    /** Groups received so far */
    int getGroupCount();
}
