package com.zalrelix.comm.filter.codec;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.IFutureWrite;

/**
 * Where an encoder writes the bytes of a message.
 */
public interface WriteBufferCodec {
    /**
     * Hands the buffer on towards the socket.
     */
    void write(ByteBuffer buffer);

    /**
     * @return the future of the last buffer written, or null
     */
    IFutureWrite getWriteFuture();
}
