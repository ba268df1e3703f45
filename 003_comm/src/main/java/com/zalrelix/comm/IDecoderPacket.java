package com.zalrelix.comm;

import com.zalrelix.comm.common.ByteBuffer;

/**
 * Splits received bytes into packets.
 */
public interface IDecoderPacket {
    /**
     * @return the packet read from the buffer's position, or null if the bytes there do not hold
     * a whole packet yet
     */
    IPacketIn receiveData(ByteBuffer data) throws Exception;
}
