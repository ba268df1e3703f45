package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.model.EIMObjectFactory;
import com.zalrelix.eim.model.UidUser;

/**
 * Makes the model objects of the MSN service. User ids are UserAddresses, so a contact of
 * another service keeps its service in its name ("bob@yahoo.com/YIM").
 */
public final class ContactManager extends EIMObjectFactory {

    private static final ContactManager INSTANCE = new ContactManager();

    /**
     * Groups carry the server's group id as their alternative name; the default group is group 0.
     */
    private ContactManager() {
        super("0");
    }

    public static ContactManager getInstance() {
        return INSTANCE;
    }

    /**
     * A name without a service suffix is an MSN user.
     */
    @Override
    public UidUser createUidUser(String username) {
        validateString(username, 1);
        return UserAddress.of(username);
    }

    /**
     * A null service reads the service from the name's suffix, as createUidUser(String) does.
     */
    public UidUser createUidUser(String username, EIMUidService service) {
        validateString(username, 1);
        return service == null ? UserAddress.of(username) : UserAddress.ofProtocol(username, service);
    }
}
