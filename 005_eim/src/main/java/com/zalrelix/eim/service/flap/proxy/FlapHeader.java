package com.zalrelix.eim.service.flap.proxy;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The six bytes in front of every flap: the 0x2a marker, the channel, a 16-bit sequence number and
 * the 16-bit length of the data that follows, all big-endian.
 */
public final class FlapHeader {
   public static final int MARKER = 0x2a;
   public static final int LENGTH = 6;

   private final int channel;
   private final int seqnum;
   private final int dataLength;

   FlapHeader(final int channel, final int seqnum, final int dataLength) {
      this.channel = channel;
      this.seqnum = seqnum;
      this.dataLength = dataLength;
   } // FlapHeader(int, int, int)

   /**
    * Returns null when the stream ends before the first byte, and throws when it ends inside the
    * header or the marker is wrong.
    */
   public static FlapHeader read(final InputStream in) throws IOException {
      final int first = in.read();
      if (first < 0) {
         return null;
      }
      if (first != MARKER) {
         throw new IOException("Invalid FLAP header marker: 0x" + Integer.toHexString(first));
      }
      final byte[] rest = new byte[LENGTH - 1];
      readFully(in, rest);
      return new FlapHeader(rest[0] & 0xff, ((rest[1] & 0xff) << 8) | (rest[2] & 0xff), ((rest[3] & 0xff) << 8) | (rest[4] & 0xff));
   } // read(InputStream)

   static void readFully(final InputStream in, final byte[] buffer) throws IOException {
      int done = 0;
      while (done < buffer.length) {
         final int read = in.read(buffer, done, buffer.length - done);
         if (read < 0) {
            throw new EOFException("FLAP ended after " + done + " of " + buffer.length + " bytes");
         }
         done += read;
      }
   } // readFully(InputStream, byte[])

   public int getChannel() {
      return channel;
   } // getChannel()

   public int getSeqnum() {
      return seqnum;
   } // getSeqnum()

   public int getDataLength() {
      return dataLength;
   } // getDataLength()

   @Override
   public String toString() {
      return "FlapHeader: channel=" + channel + ", seqnum=" + seqnum + ", dataLength=" + dataLength;
   } // toString()
} // FlapHeader
