package com.zalrelix.eim.service.oscar.protocol.cmd.mailcheck;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;

import java.io.OutputStream;

/**
 * Asks the mail-check server for the current state of the mail box.
 */
public final class MailStatusRequest extends SnacCommand {
    public MailStatusRequest() {
        super(MailCheckCommands.FAMILY, MailCheckCommands.CMD_STATUS_REQUEST);
    }

    @Override
    public void writeData(final OutputStream out) {
        // nothing follows the SNAC header
    }
}
