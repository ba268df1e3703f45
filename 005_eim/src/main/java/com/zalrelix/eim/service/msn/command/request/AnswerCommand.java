/*
 * Builds an outgoing ANS request from a session id, a cookie and a numeric response type at
 * indexes 0 to 2, with the number written in decimal.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class AnswerCommand extends ParamCommand {

    public AnswerCommand(RequestQueue queue) {
        super(queue);
        setCommandName("ANS");
    }

    public void setSessionId(String sessionId) {
        setParam(0, sessionId);
    }

    public void setCookie(String cookie) {
        setParam(1, cookie);
    }

    public void setResponseType(int responseType) {
        setParam(2, String.valueOf(responseType));
    }
}
