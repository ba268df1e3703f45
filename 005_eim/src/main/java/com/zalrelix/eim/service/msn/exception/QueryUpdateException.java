package com.zalrelix.eim.service.msn.exception;

import com.zalrelix.eim.model.event.Command;
import com.zalrelix.eim.service.msn.command.MsnCommand;
import com.zalrelix.eim.service.msn.protocol.command.EIMCommandError;

/**
 * The server answered a command with a numeric error.
 */
public class QueryUpdateException extends Exception {

    private final EIMCommandError error;
    private final MsnCommand sent;

    /**
     * @param sent the command the error answers, or null when it is not known
     */
    public QueryUpdateException(EIMCommandError error, MsnCommand sent) {
        super("MSN error " + error.getCode() + " on " + (sent == null ? "unknown command" : sent.toString()));
        this.error = error;
        this.sent = sent;
    }

    public int getCode() {
        return error.getCode();
    }

    public Command getErrorCommand() {
        return error;
    }

    public MsnCommand getSentCommand() {
        return sent;
    }
}
