package com.zalrelix.eim.service.command;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.util.text.IdValidator;

/**
 * A message relayed from a user of another network ("UBM sender type ... length", then the
 * payload). It carries no transaction id.
 */
public class BinaryMessage extends BaseCommand {

    public BinaryMessage(RequestQueue queue) {
        super(queue);
        setCommandName("UBM");
    }

    @Override
    protected boolean isTracked() {
        return false;
    }

    @Override
    protected boolean expectsResponse() {
        return true;
    }

    /**
     * The sender's address, parameter 0.
     */
    public String getLabel() {
        return getParam(0);
    }

    /**
     * The sender's network type, parameter 1, as ProtocolMapper.serviceFromType reads it.
     */
    public int getWidth() {
        return IdValidator.parseId(getParam(1));
    }
}
