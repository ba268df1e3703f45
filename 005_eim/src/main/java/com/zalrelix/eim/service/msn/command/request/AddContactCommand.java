/*
 * Builds an outgoing ADD request whose parameters are list code, email, friendly name and an
 * optional group id, at indexes 0 to 3.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class AddContactCommand extends ParamCommand {

    public AddContactCommand(RequestQueue queue) {
        super(queue);
        setCommandName("ADD");
    }

    /**
     * Null is rejected with NullPointerException and the REVERSE list with
     * IllegalArgumentException, so index 0 is only written for other list types.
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

    public void setEmail(String email) {
        setParam(1, email);
    }

    public void setFriendlyName(String friendlyName) {
        setParam(2, friendlyName);
    }

    /**
     * A null id leaves index 3 untouched.
     */
    public void setGroupId(String groupId) {
        if (groupId != null) {
            setParam(3, groupId);
        }
    }
}
