package com.zalrelix.comm.common;

import java.io.IOException;

/**
 * IOException of the communication layer that has no more specific JDK type.
 */
public class ExtendedIoException extends IOException {
    private static final long serialVersionUID = 1L;

    public ExtendedIoException(String message) {
        super(message);
    }

    public ExtendedIoException(String message, Throwable cause) {
        super(message, cause);
    }
}
