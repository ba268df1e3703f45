package com.zalrelix.eim.service.msn.command;

import com.zalrelix.eim.service.msn.RequestQueue;

/**
 * A command the client sends, built from numbered parameters. When the server's reply arrives it
 * is passed to {@link #execute(MsnSession, BaseCommand)}.
 */
public abstract class ParamCommand extends MsnCommand {

    private BaseCommand reply;
    private boolean closed;

    protected ParamCommand(RequestQueue queue) {
        super(queue);
    }

    /**
     * Called with the reply that carries this command's transaction id.
     */
    protected void execute(MsnSession session, BaseCommand resp) {
        reply = resp;
    }

    /**
     * Called once the command has been written to the session.
     */
    protected void onClosed(com.zalrelix.eim.service.messenger.protocol.MsnSession session) {
        closed = true;
    }

    /**
     * Whether the command has been written.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * The reply received so far, or null while none has come.
     */
    public BaseCommand getReply() {
        return reply;
    }
}
