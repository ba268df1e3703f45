/*
 * Builds a USR request whose first two parameters are fixed at construction: SSO when the queue
 * has SSO_ENABLED, and TWN otherwise or when the queue is null, followed by S. The token therefore
 * goes to index 2.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class AuthCommand extends ParamCommand {

    public AuthCommand(RequestQueue queue) {
        super(queue);
        setCommandName("USR");
        if (queue != null && queue.isFlagSet(RequestQueue.SSO_ENABLED)) {
            addParam("SSO");
        } else {
            addParam("TWN");
        }
        addParam("S");
    }

    public void setToken(String token) {
        setParam(2, token);
    }

    public String getToken() {
        return getParam(2);
    }
}
