/*
 * Checked exception a decoder throws for bytes that break the protocol; CodecProtocol passes it on
 * unchanged and wraps other decoder failures in it.
 */
package com.zalrelix.comm.filter.codec;

/**
 * Received bytes that do not follow the protocol.
 */
public class DecoderProtocolException extends ProtocolCodecException {
    private static final long serialVersionUID = 1L;

    public DecoderProtocolException() {
        super();
    }

    public DecoderProtocolException(String message) {
        super(message);
    }

    public DecoderProtocolException(Throwable cause) {
        super(cause);
    }

    public DecoderProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
