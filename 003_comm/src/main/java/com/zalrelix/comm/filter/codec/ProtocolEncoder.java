package com.zalrelix.comm.filter.codec;

import com.zalrelix.comm.common.ISession;

/**
 * Encoder that keeps no state per session.
 */
public abstract class ProtocolEncoder implements EncoderProtocol {
    public void dispose(ISession session) throws Exception {
    }
}
