/*
 * Builds an XFR request whose first parameter, SB, is fixed at construction. The target session
 * and the sandbox flag are kept in fields with plain accessors and are not written into the
 * parameters, so they travel with the object only.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class TransferCommand extends ParamCommand {

    private ConferenceUid targetSession;
    private boolean sandbox;

    public TransferCommand(RequestQueue queue) {
        super(queue);
        setCommandName("XFR");
        addParam("SB");
    }

    public ConferenceUid getTargetSession() {
        return targetSession;
    }

    public void setTargetSession(ConferenceUid targetSession) {
        this.targetSession = targetSession;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }
}
