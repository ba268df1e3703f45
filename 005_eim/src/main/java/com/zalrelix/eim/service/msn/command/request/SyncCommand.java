/*
 * Builds a SYN request whose only parameter is a version string.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class SyncCommand extends ParamCommand {

    public SyncCommand(RequestQueue queue) {
        super(queue);
        setCommandName("SYN");
    }

    /**
     * A null version is replaced by a default that depends on EXTENDED_FORMAT: 0 when the flag is
     * set, and 0 0 otherwise.
     */
    public void setVersion(String version) {
        if (version == null) {
            if (queue.hasFlag(RequestQueue.EXTENDED_FORMAT)) {
                version = "0";
            } else {
                version = "0 0";
            }
        }
        setParam(0, version);
    }

    public String getVersion() {
        return getParam(0);
    }
}
