/*
 * Encoder contract: encode writes a message's bytes out; dispose drops per-session state when the
 * session closes.
 */
package com.zalrelix.comm.filter.codec;

import com.zalrelix.comm.common.ISession;

/**
 * Turns outgoing messages into bytes.
 */
public interface EncoderProtocol {
    void encode(ISession session, Object message, WriteBufferCodec out) throws Exception;

    void dispose(ISession session) throws Exception;
}
