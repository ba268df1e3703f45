/*
 * Builds a GTC request whose single parameter is A when enabled and N otherwise. It defaults to A
 * because the constructor passes true.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class GetConfigCommand extends ParamCommand {

    public GetConfigCommand(RequestQueue queue) {
        super(queue);
        setCommandName("GTC");
        setEnabledFlag(true);
    }

    public void setEnabledFlag(boolean enabled) {
        setParam(0, enabled ? "A" : "N");
    }
}
