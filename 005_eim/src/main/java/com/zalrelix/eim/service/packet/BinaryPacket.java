/*
 * Marks a request that can also render itself as a raw byte array.
 */
package com.zalrelix.eim.service.packet;

public interface BinaryPacket extends RequestMarker {
    byte[] toBytes();
}
