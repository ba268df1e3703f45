/*
 * Base for FLAP packets that carry a channel number and write their own bytes through writeTo. The
 * constants name channels 1 to 5, and the constructor checks the channel against a minimum of 0.
 */
package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.eim.util.exception.Preconditions;

import java.io.IOException;
import java.io.OutputStream;

public abstract class FlapPacket {

   public static final int
      CHANNEL_1 = 0x01,
      CHANNEL_2 = 0x02,
      CHANNEL_3 = 0x03,
      CHANNEL_4 = 0x04,
      CHANNEL_5 = 0x05;
   private final int channel;

   protected FlapPacket(final int channel) {
      Preconditions.checkMinimum(channel, "channel", 0);
      this.channel = channel;
   } // FlapPacket(int)

   public final int getChannel() {
      return channel;
   } // getChannel()

   public abstract void writeTo(final OutputStream stream) throws IOException;

} // FlapPacket
