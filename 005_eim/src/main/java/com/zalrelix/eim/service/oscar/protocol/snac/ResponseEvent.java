/*
 * Pairs one sent request with one reply it decoded. Both values are set once and are not checked
 * for null.
 */
package com.zalrelix.eim.service.oscar.protocol.snac;

import com.zalrelix.eim.model.event.Command;

/**
 * One reply to a request, as the event it stands for.
 */
public final class ResponseEvent {
    private final ResponseRequest request;
    private final Command command;

    public ResponseEvent(final ResponseRequest request, final Command command) {
        this.request = request;
        this.command = command;
    }

    public ResponseRequest getRequest() {
        return request;
    }

    public Command getCommand() {
        return command;
    }

    @Override
    public String toString() {
        return "ResponseEvent: request=" + request + ", command=" + command;
    }
}
