package com.zalrelix.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Conversions between bytes and their stored forms: hex text, big-endian numbers and serialized
 * objects.
 */
public final class BitStream {

   private static final char[] HEX = "0123456789abcdef".toCharArray();

   private BitStream() {
   }

   public static String encodeHexString(byte[] data) {
      char[] out = new char[data.length * 2];
      for (int i = 0; i < data.length; i++) {
         out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
         out[i * 2 + 1] = HEX[data[i] & 0x0f];
      }
      return new String(out);
   }

   /**
    * The reverse of encodeHexString; either case is read. An odd length or a non-hex digit throws
    * IllegalArgumentException.
    */
   public static byte[] decodeHexString(String hex) {
      if (hex.length() % 2 != 0) {
         throw new IllegalArgumentException("Odd hex length");
      }
      byte[] out = new byte[hex.length() / 2];
      for (int i = 0; i < out.length; i++) {
         int hi = Character.digit(hex.charAt(i * 2),16);
         int lo = Character.digit(hex.charAt(i * 2 + 1),16);
         if (hi < 0 || lo < 0) {
            throw new IllegalArgumentException("Not a hex digit at " + (i * 2));
         }
         out[i] = (byte)((hi << 4) | lo);
      }
      return out;
   }

   public static byte[] longToBytes(long value) {
      byte[] out = new byte[8];
      for (int i = 7; i >= 0; i--) {
         out[i] = (byte)(value & 0xff);
         value >>>= 8;
      }
      return out;
   }

   /**
    * The object serialized, or null when it can't be (a part of it is not serializable).
    */
   public static byte[] objectToBytes(Object obj) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(bytes);
         out.writeObject(obj);
         out.close();
         return bytes.toByteArray();
      } catch (java.io.IOException exc) {
         return null;
      }
   }

   public static Object bytesToObject(byte[] data) throws Exception {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
      try {
         return in.readObject();
      } finally {
         in.close();
      }
   }

}
