/*
 * Keeps a bounds-checked window onto a byte array. Each constructor checks its range: the array
 * constructor against the whole array, and the block constructor against the parent block. Offsets
 * given to subBlock are relative to this block, and checkRange turns them into absolute array
 * offsets. get, toByteArray and write all stay inside the window. equals and hashCode depend only
 * on the bytes in the window, so blocks over different arrays or offsets are equal when their
 * contents are.
 */
package com.zalrelix.eim.service.oscar.protocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Read-only view of a range of a byte array. Sub-blocks share the array, so no bytes are copied
 * until toByteArray is called.
 */
public class ByteBlock implements LiveWritable {
   /**
    * A single zero-length block that can be shared.
    */
   public static final ByteBlock EMPTY_BLOCK = new ByteBlock(new byte[0], 0, 0);

   private final byte[] data;
   private final int offset;
   private final int length;

   protected ByteBlock(final byte[] data, final int offset, final int length) {
      if (null == data) throw new NullPointerException("data");
      if (offset < 0 || length < 0 || offset + length > data.length) {
         throw new IndexOutOfBoundsException("offset=" + offset + ", length=" + length + ", size=" + data.length);
      }
      this.data = data;
      this.offset = offset;
      this.length = length;
   } // ByteBlock(byte[], int, int)

   protected ByteBlock(final ByteBlock other, final int offset, final int length) {
      // checkRange runs before the array constructor, so the range is first checked against the
      // parent's window and then again against the array.
      this(other.data, checkRange(other, offset, length), length);
   } // ByteBlock(ByteBlock, int, int)

   /**
    * For example, if other sits at offset 10 with length 5, then subBlock(2, 3) passes the check 2
    * + 3 <= 5 and returns 12.
    */
   private static int checkRange(final ByteBlock other, final int offset, final int length) {
      if (offset < 0 || length < 0 || offset + length > other.length) {
         throw new IndexOutOfBoundsException("offset=" + offset + ", length=" + length + ", block=" + other.length);
      }
      return other.offset + offset;
   } // checkRange(ByteBlock, int, int)

   public static ByteBlock wrap(final byte[] bytes) {
      // The array reference is kept as it is, so later writes to the array show through the block.
      return new ByteBlock(bytes, 0, bytes.length);
   } // wrap(byte[])

   public final int getLength() {
      return length;
   } // getLength()

   public final byte get(final int index) {
      if (index < 0 || index >= length) throw new IndexOutOfBoundsException("index=" + index + ", length=" + length);
      return data[offset + index];
   } // get(int)

   public ByteBlock subBlock(final int start) {
      // When start equals length the result is an empty block, and a start past the end throws
      // IndexOutOfBoundsException.
      return new ByteBlock(this, start, length - start);
   } // subBlock(int)

   public ByteBlock subBlock(final int start, final int len) {
      return new ByteBlock(this, start, len);
   } // subBlock(int, int)

   public final byte[] toByteArray() {
      final byte[] copy = new byte[length];
      System.arraycopy(data, offset, copy, 0, length);
      return copy;
   } // toByteArray()

   @Override
   public final long getWritableLength() {
      return length;
   } // getWritableLength()

   @Override
   public final void write(final OutputStream out) throws IOException {
      out.write(data, offset, length);
   } // write(OutputStream)

   @Override
   public boolean equals(final Object o) {
      if (this == o) return true;
      if (!(o instanceof ByteBlock)) return false;
      final ByteBlock other = (ByteBlock) o;
      if (other.length != length) return false;
      for (int i = 0; i < length; i++) {
         if (data[offset + i] != other.data[other.offset + i]) return false;
      }
      return true;
   } // equals(Object)

   @Override
   public int hashCode() {
      int h = 1;
      for (int i = 0; i < length; i++) {
         // Hashing uses the signed byte values in window order, which keeps it consistent with
         // equals.
         h = 31 * h + data[offset + i];
      }
      return h;
   } // hashCode()

   @Override
   public String toString() {
      final StringBuilder s = new StringBuilder(getClass().getSimpleName()).append('[').append(length).append("]:");
      // Prints at most the first 64 bytes as two hex digits each. Masking after the shift keeps
      // negative bytes right, so -1 prints as ff.
      for (int i = 0; i < length && i < 64; i++) {
         s.append(' ').append(Character.forDigit((data[offset + i] >> 4) & 0xf, 16)).append(Character.forDigit(data[offset + i] & 0xf, 16));
      }
      if (length > 64) s.append(" ...");
      return s.toString();
   } // toString()
} // ByteBlock
