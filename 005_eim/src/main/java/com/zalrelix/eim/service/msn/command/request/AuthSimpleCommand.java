/*
 * Builds a bare USR request with no preset parameters, placing the principal at index 0 and the
 * credential at index 1 as given.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class AuthSimpleCommand extends ParamCommand {

    public AuthSimpleCommand(RequestQueue queue) {
        super(queue);
        setCommandName("USR");
    }

    public void setPrincipal(String principal) {
        setParam(0, principal);
    }

    public void setCredential(String credential) {
        setParam(1, credential);
    }
}
