package com.zalrelix.eim.service.msn.error;

import com.zalrelix.eim.service.msn.command.BaseCommand;

import java.io.IOException;

/**
 * The server answered a command with a reply the session cannot accept.
 */
public class CommandRejectedException extends IOException {

    public CommandRejectedException(BaseCommand command) {
        super("Command rejected: " + command);
    }
}
