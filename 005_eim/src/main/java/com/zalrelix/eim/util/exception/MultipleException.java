/*
 * Runtime exception that carries a list of exceptions and uses the first one as its cause.
 */
package com.zalrelix.eim.util.exception;

import java.util.List;

public final class MultipleException extends RuntimeException {
    private final List<Exception> exceptions;

    public MultipleException(List<Exception> exceptions) {
        // The list must be non-empty, because get(0) throws on an empty list.
        super("Multiple exceptions thrown; first is shown as cause ", exceptions.get(0));
        this.exceptions = IncomingPacket.copyList(exceptions);
    }

    public List<Exception> getExceptions() {return IncomingPacket.copyList(exceptions);}

}
