/*
 * Builds an RMG request carrying one group name at index 0, written as given without the URL
 * encoding that AddGroupCommand applies.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class RenameGroupCommand extends ParamCommand {

    public RenameGroupCommand(RequestQueue queue) {
        super(queue);
        setCommandName("RMG");
    }

    public void setGroupName(String groupName) {
        setParam(0, groupName);
    }
}
