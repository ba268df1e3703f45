package com.zalrelix.eim.service.flap.proxy;

/**
 * Maps a raw flap to its FlapPacket. It is set on a processor through setPacketFactory.
 */
public interface FlapPacketFactory {

   /**
    * Resolves, from the passed in {@code packet}, an object
    * representing the semantic meaning of the packet.
    *
    * @param packet the FLAP packet to resolve into semantic meaning
    * @return an object representing the semantic meaning of the packet
    */
   FlapPacket resolve(IncomingFlap packet);

} // FlapPacketFactory
