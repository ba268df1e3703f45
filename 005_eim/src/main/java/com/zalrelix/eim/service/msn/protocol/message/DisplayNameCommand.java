package com.zalrelix.eim.service.msn.protocol.message;

import com.zalrelix.eim.service.msn.AliasKey;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.request.PropertyCommand;

/**
 * Sets the user's own friendly name ("PRP trid MFN name"). Accounts whose e-mail address is not
 * verified are refused with error 715.
 */
public class DisplayNameCommand extends PropertyCommand {

    public DisplayNameCommand(RequestQueue queue, String name) {
        super(queue);
        setProperty(AliasKey.NICKNAME);
        setValue(name);
    }
}
