package com.zalrelix.comm.filter.codec;

/**
 * Gives the encoder and decoder of a protocol.
 */
public interface ProtocolCodecFactory {
    EncoderProtocol getEncoderProtocol() throws Exception;

    DecoderProtocol getDecoderProtocol() throws Exception;
}
