/*
 * Builds a CAL request with the call id at index 0 and carries a CallSession reference alongside
 * it. The session is only stored and returned; it is never written into the parameters.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;
import com.zalrelix.eim.service.msn.session.CallSession;

public class CallCommand extends ParamCommand {

    private CallSession session;

    public CallCommand(RequestQueue queue) {
        super(queue);
        session = null;
        setCommandName("CAL");
    }

    public void setCallId(String callId) {
        setParam(0, callId);
    }

    public void setSession(CallSession session) {
        this.session = session;
    }

    public CallSession getSession() {
        return session;
    }
}
