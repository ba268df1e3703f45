/*
 * Contract for a FlapSink that also accepts packet and event listeners, a factory that resolves
 * incoming frames, outgoing commands and a shutdown call.
 */
package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.eim.service.oscarcore.flap.channel.FlapSink;

public interface FlapProcessor extends FlapSink {
   void addPacketListener(FlapPacketListener listener);
   void removePacketListener(FlapPacketListener listener);
   void addEventListener(FlapEventListener listener);
   void removeEventListener(FlapEventListener listener);
   void setPacketFactory(FlapPacketFactory factory);
   void sendCommand(FlapPacket command);
   void shutdown();
} // FlapProcessor
