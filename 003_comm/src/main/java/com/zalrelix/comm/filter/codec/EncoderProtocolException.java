/*
 * Checked exception for a message that cannot be encoded; CodecProtocol rethrows it as is and
 * wraps any other encoder failure in one that names the message.
 */
package com.zalrelix.comm.filter.codec;

/**
 * An outgoing message that cannot be encoded.
 */
public class EncoderProtocolException extends ProtocolCodecException {
    private static final long serialVersionUID = 1L;

    public EncoderProtocolException() {
        super();
    }

    public EncoderProtocolException(String message) {
        super(message);
    }

    public EncoderProtocolException(Throwable cause) {
        super(cause);
    }

    public EncoderProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
