package com.zalrelix.comm;

/**
 * Outgoing packet that is already serialized: its bytes are written as they are.
 */
public interface IPacketOutRaw extends IPacketOut {
    byte[] getData();
}
