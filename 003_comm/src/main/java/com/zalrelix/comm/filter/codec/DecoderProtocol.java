package com.zalrelix.comm.filter.codec;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.ISession;

/**
 * Turns received bytes into messages.
 */
public interface DecoderProtocol {
    void decode(ISession session, ByteBuffer in, DecoderProtocolOutput out) throws Exception;

    /**
     * Called when the session closes, for a message that ends with the connection.
     */
    void finishDecode(ISession session, DecoderProtocolOutput out) throws Exception;

    void dispose(ISession session) throws Exception;
}
