package com.zalrelix.eim.service.oscar.data.oscar.oscar.login;

import java.io.IOException;

/**
 * A server could not be reached, or the connection broke while signing on.
 */
public final class ConnectionFailure extends LoginFailure {
    private final IOException exception;

    public ConnectionFailure(final IOException exception) {
        this.exception = exception;
    }

    public IOException getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "ConnectionFailure{" + exception + '}';
    }
}
