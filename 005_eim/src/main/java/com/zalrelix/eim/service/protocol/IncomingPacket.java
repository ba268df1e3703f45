package com.zalrelix.eim.service.protocol;

/**
 * Marks a packet that the server sends to the client.
 */
public interface IncomingPacket {
}
