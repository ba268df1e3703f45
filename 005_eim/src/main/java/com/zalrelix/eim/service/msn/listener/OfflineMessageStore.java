package com.zalrelix.eim.service.msn.listener;

import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

/**
 * The service session as the replies of its notification connection fill it: contacts, groups,
 * states and details, and the errors met on the way.
 */
public interface OfflineMessageStore {
    /**
     * The service (a ServiceContext) the session works for.
     */
    Object getServiceContext();

    /**
     * The protocol version the connection speaks.
     */
    RequestQueue getAccount();

    /**
     * Queues a command for the notification connection.
     */
    void addCommand(ParamCommand command);

    void addGroup(UidGroup group);

    void addToGroup(EIMUser user, UidGroup group, ContactListType list);

    void updateDetails(UidUser user, EIMDetailsUser details);

    void setStatus(UidUser user, EIMState state, String message);

    /**
     * Asks the server for the details of a contact that added the user.
     */
    void requestUser(UidUser user, String message);

    void setPersonalMessage(String message);

    /**
     * Takes the finished contact list; null marks that every contact and group has arrived.
     */
    void setAddressBook(AddressBookModel addressBook);

    /** Contacts the server announced for the list */
    int getExpectedTotal();

    /** Contacts of the main list the server announced */
    int getExpectedMainCount();

    /**
     * Makes the changed own name known to the service.
     */
    void refresh();

    void reportError(Exception error);
}
