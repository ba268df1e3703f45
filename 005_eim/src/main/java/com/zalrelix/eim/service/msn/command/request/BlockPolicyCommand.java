/*
 * Builds a BLP request whose single parameter is BL for true and AL for false. It starts as BL
 * because the constructor calls setBlockMode(true).
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class BlockPolicyCommand extends ParamCommand {

    public BlockPolicyCommand(RequestQueue queue) {
        super(queue);
        setCommandName("BLP");
        setBlockMode(true);
    }

    public void setBlockMode(boolean blockList) {
        setParam(0, blockList ? "BL" : "AL");
    }
}
