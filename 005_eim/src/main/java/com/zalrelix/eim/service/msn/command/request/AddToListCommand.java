/*
 * Builds an outgoing ADC request with a list code at index 0, a contact key at index 1 and a
 * friendly attribute at index 2.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class AddToListCommand extends ParamCommand {

    public AddToListCommand(RequestQueue queue) {
        super(queue);
        setCommandName("ADC");
    }

    public void setListType(ContactListType contactList) {
        if (contactList == null) {
            throw new NullPointerException();
        }
        if (contactList == ContactListType.REVERSE) {
            throw new IllegalArgumentException(contactList.toString());
        }
        setParam(0, contactList.getCode());
    }

    /**
     * This method and setContactAttribute both write index 1 with different prefixes, so whichever
     * runs last decides the value.
     */
    public void setNameAttribute(String name) {
        setParam(1, "N=" + name);
    }

    public void setContactAttribute(String name) {
        setParam(1, "C=" + name);
    }

    public void setFriendlyAttribute(String name) {
        setParam(2, "F=" + name);
    }

    /**
     * Unlike setFriendlyAttribute, this writes the value without the F= prefix, and a null value
     * leaves index 2 as it was.
     */
    public void setOptionalFriendlyAttribute(String name) {
        if (name != null) {
            setParam(2, name);
        }
    }
}
