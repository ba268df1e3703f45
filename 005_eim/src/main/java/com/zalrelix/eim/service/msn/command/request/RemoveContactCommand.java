/*
 * Builds a REM request with a list code at index 0, a contact id or name at index 1 and an
 * optional friendly name at index 2.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class RemoveContactCommand extends ParamCommand {

    public RemoveContactCommand(RequestQueue queue) {
        super(queue);
        setCommandName("REM");
    }

    /**
     * Refuses null with NullPointerException and REVERSE with IllegalArgumentException.
     */
    public void setListType(ContactListType listType) {
        if (listType == null) {
            throw new NullPointerException();
        }
        if (listType == ContactListType.REVERSE) {
            throw new IllegalArgumentException(listType.toString());
        }
        setParam(0, listType.getCode());
    }

    /**
     * setContactId and setContactName both write index 1, so the later call wins.
     */
    public void setContactId(String contactId) {
        setParam(1, contactId);
    }

    public void setContactName(String contactName) {
        setParam(1, contactName);
    }

    /**
     * A null friendly name leaves index 2 unset.
     */
    public void setFriendlyName(String friendlyName) {
        if (friendlyName != null) {
            setParam(2, friendlyName);
        }
    }
}
