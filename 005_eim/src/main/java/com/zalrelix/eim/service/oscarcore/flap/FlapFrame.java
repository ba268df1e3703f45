package com.zalrelix.eim.service.oscarcore.flap;

import com.zalrelix.eim.service.flap.proxy.FlapHeader;
import com.zalrelix.eim.service.flap.proxy.IncomingFlap;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

/**
 * A flap as it goes on the wire: the six header bytes followed by its data.
 */
public final class FlapFrame extends ByteBlock {
   private static final int MAX_DATA = 0xffff;

   private FlapFrame(final byte[] bytes) {
      super(bytes, 0, bytes.length);
   } // FlapFrame(byte[])

   /**
    * @throws IllegalArgumentException when the data does not fit the 16-bit length field
    */
   public static FlapFrame fromPacket(final IncomingFlap flap) {
      final ByteBlock data = flap.getData();
      final int length = data.getLength();
      if (length > MAX_DATA) {
         throw new IllegalArgumentException("FLAP data too long: " + length + " bytes");
      }
      final byte[] bytes = new byte[FlapHeader.LENGTH + length];
      bytes[0] = (byte) FlapHeader.MARKER;
      bytes[1] = (byte) flap.getChannel();
      bytes[2] = (byte) (flap.getSeqnum() >> 8);
      bytes[3] = (byte) flap.getSeqnum();
      bytes[4] = (byte) (length >> 8);
      bytes[5] = (byte) length;
      System.arraycopy(data.toByteArray(), 0, bytes, FlapHeader.LENGTH, length);
      return new FlapFrame(bytes);
   } // fromPacket(IncomingFlap)
} // FlapFrame
