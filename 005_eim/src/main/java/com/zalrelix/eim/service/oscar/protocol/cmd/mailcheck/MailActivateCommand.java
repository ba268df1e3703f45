package com.zalrelix.eim.service.oscar.protocol.cmd.mailcheck;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;

import java.io.OutputStream;

/**
 * Tells the mail-check server to send mail updates from now on.
 */
public final class MailActivateCommand extends SnacCommand {
    public MailActivateCommand() {
        super(MailCheckCommands.FAMILY, MailCheckCommands.CMD_ACTIVATE);
    }

    @Override
    public void writeData(final OutputStream out) {
        // nothing follows the SNAC header
    }
}
