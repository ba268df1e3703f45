/*
 * Builds a USR request whose constructor adds SSO or TWN, chosen by the queue's SSO_ENABLED flag
 * with a null queue giving TWN, and then I. The user name is therefore set and read at index 2.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class AuthUserCommand extends ParamCommand {

    public AuthUserCommand(RequestQueue queue) {
        super(queue);
        setCommandName("USR");
        if (queue != null && queue.isFlagSet(RequestQueue.SSO_ENABLED)) {
            addParam("SSO");
        } else {
            addParam("TWN");
        }
        addParam("I");
    }

    public void setUserName(String userName) {
        setParam(2, userName);
    }

    public String getUserName() {
        return getParam(2);
    }
}
