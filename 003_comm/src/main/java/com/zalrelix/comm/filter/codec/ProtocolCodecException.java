/*
 * Checked base of the decoder and encoder exceptions, so one catch clause takes any codec failure;
 * it adds just the four usual constructors.
 */
package com.zalrelix.comm.filter.codec;

/**
 * Failure to encode or decode a protocol message.
 */
public class ProtocolCodecException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProtocolCodecException() {
        super();
    }

    public ProtocolCodecException(String message) {
        super(message);
    }

    public ProtocolCodecException(Throwable cause) {
        super(cause);
    }

    public ProtocolCodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
