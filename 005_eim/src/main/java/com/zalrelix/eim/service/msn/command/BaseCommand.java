package com.zalrelix.eim.service.msn.command;

import com.zalrelix.eim.service.msn.RequestQueue;

import java.io.IOException;

/**
 * A command read from the server: a reply to one of the client's commands or a notice of its
 * own. The session parses it, hands it the command it answers (matched by transaction id) and
 * executes it.
 */
public abstract class BaseCommand extends MsnCommand {

    private MsnCommand command;

    protected BaseCommand(RequestQueue queue) {
        super(queue);
    }

    /**
     * Replies to a client command carry its transaction id; notices started by the server do
     * not. Either hook below turns the id off.
     */
    @Override
    protected boolean isTracked() {
        return hasReply() && requiresReply();
    }

    protected boolean hasReply() {
        return true;
    }

    protected boolean requiresReply() {
        return true;
    }

    /**
     * A pending command is followed by a payload.
     */
    @Override
    protected boolean expectsResponse() {
        return isPending();
    }

    protected boolean isPending() {
        return false;
    }

    /**
     * Whether the session's queued output is sent as soon as this command has run.
     */
    protected boolean shouldFlush() {
        return false;
    }

    /**
     * The client command this one answers, or null for a notice.
     */
    public MsnCommand getCommand() {
        return command;
    }

    public MsnCommand getAction() {
        return command;
    }

    public void setCommand(MsnCommand command) {
        this.command = command;
    }

    /**
     * The transaction id; 0 marks a command the server sent on its own.
     */
    public int getMode() {
        return getTransactionId();
    }

    /**
     * Completes the answered client command with this reply, then flushes the session's output
     * when {@link #shouldFlush()} asks for it. Subclasses call this before their own handling.
     */
    protected void execute(MsnSession session) throws IOException {
        if (command instanceof ParamCommand) {
            ((ParamCommand) command).execute(session, this);
        }
        if (shouldFlush()) {
            session.flush();
        }
    }
}
