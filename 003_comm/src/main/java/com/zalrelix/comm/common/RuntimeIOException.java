package com.zalrelix.comm.common;

/**
 * Unchecked wrapper of an I/O failure, such as a failed connect read from its future.
 */
public class RuntimeIOException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RuntimeIOException() {
        super();
    }

    public RuntimeIOException(String message) {
        super(message);
    }

    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public RuntimeIOException(Throwable cause) {
        super(cause);
    }
}
