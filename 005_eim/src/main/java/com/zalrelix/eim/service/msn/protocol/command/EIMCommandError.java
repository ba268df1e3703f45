package com.zalrelix.eim.service.msn.protocol.command;

import com.zalrelix.eim.model.event.Command;

/**
 * A numeric error line of the server ("NNN trid [args]" with an optional payload), kept as the
 * error command of a QueryUpdateException.
 */
public class EIMCommandError extends Command {

    private final int code;
    private final String arguments;
    private final String body;

    /**
     * @param arguments the parameters after the transaction id, space separated, or null
     * @param body the payload text, or null when the line has none
     */
    public EIMCommandError(int code, String arguments, String body) {
        this.code = code;
        this.arguments = arguments;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getArguments() {
        return arguments;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "Error " + code + (arguments == null ? "" : " " + arguments);
    }
}
