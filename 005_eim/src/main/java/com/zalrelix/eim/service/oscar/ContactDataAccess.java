package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.util.EIMChecksum;

/**
 * Read-only view of the contact repository for the OSCAR code. Both collaborators are required and
 * never change after construction.
 */
public class ContactDataAccess {
    private final IEIMFactoryObject factory;
    private final ContactRepository databaseGet;

    /**
     * Creates new instances of data-access handler.
     *
     * @param factory      UIDs factory
     * @param databaseGet  database
     *
     * @throws NullPointerException  One of the arguments is {@code null}
     */
    public ContactDataAccess(IEIMFactoryObject factory, ContactRepository databaseGet) {
        // Fails fast at construction, so later calls never meet a null field.
        if (null == factory) {throw new NullPointerException("factory"); }
        if (null == databaseGet) {throw new NullPointerException("databaseGet"); }

        this.factory = factory;
        this.databaseGet = databaseGet;
    }

    /**
     * Gets status of client.
     *
     * @return client status.
     */
    public EIMStatus getStatus() {
        return databaseGet.getStatus();
    }

    /**
     * Gets application or client-specific checksum string for avatar image.<br>
     *
     * @return String-based checksum
     */
    public String getChecksum() {
        final EIMChecksum checksum = databaseGet.getAttributes().getChecksum();
        // Returns null when the repository has no avatar checksum.
        return (null != checksum) ? checksum.getChecksum() : null;
    }

    /**
     * Gets value of specific variable in database.
     *
     * @param key  variable key
     * @return     hard-object or {@code null}
     */
    public Object getValue(String key) {
        return databaseGet.getProperty(key);
    }

    /**
     * Gets client capabilities for buddy.
     *
     * @param sname  screen-name
     * @return       capabilities, or -1 if they are not known
     */
    public int getCapabilities(ScreenName sname) {
        // Returns -1 when the property is missing, is not an Integer, or the repository throws. A
        // stored value of -1 therefore reads the same as unknown.
        try {
            final Object caps = databaseGet.getUserProperty(OscarHelper.createUserByUid(factory, sname), "IntInter7");
            if (!(caps instanceof Integer)) {
                return -1;
            }
            return ((Integer)caps).intValue();
        } catch (EIMExceptionContainer e) {
            OscarHelper.info("Getting buddy capabilities failed because of : " + e.getMessage());
            return -1;
        }
    }
}
