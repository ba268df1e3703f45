/*
 * Wraps a java.nio.ByteBuffer and forwards position, limit, get and put calls to it, adding growth
 * on demand, charset string encoding and decoding, an InputStream view and a hex dump. Relative
 * puts of known size call grow first, which does nothing unless autoExpand is set. expand then
 * either raises the limit or swaps the field buf for a larger copy, so callers must re-read buf()
 * after a growing put rather than hold the old NIO buffer. Absolute put(index, b) and all get
 * methods never grow.
 */
package com.zalrelix.comm.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Byte buffer of the communication layer: a java.nio.ByteBuffer that can grow on put when
 * auto-expand is on, with string and stream helpers.
 */
public class ByteBuffer implements Comparable<ByteBuffer> {
    /**
     * Replaced by expand when a write goes past the capacity; every method reads this field on
     * each call, and so does the stream made by asInputStream.
     */
    private java.nio.ByteBuffer buf;
    /**
     * Off by default, also for buffers made by duplicate, slice and asReadOnlyBuffer, which do not
     * take it from their source.
     */
    private boolean autoExpand = false;

    /**
     * Keeps the given buffer without a copy, so its position and limit are shared with whoever
     * else holds it.
     */
    protected ByteBuffer(java.nio.ByteBuffer buf) {
        this.buf = buf;
    }

    public static ByteBuffer allocate(int capacity) {
        return allocate(capacity, false);
    }

    public static ByteBuffer allocate(int capacity, boolean direct) {
        return new ByteBuffer(direct ? java.nio.ByteBuffer.allocateDirect(capacity) : java.nio.ByteBuffer.allocate(capacity));
    }

    /**
     * The array backs the buffer until expand replaces it; once a write grows past the array
     * length, later writes no longer reach the array.
     */
    public static ByteBuffer wrap(byte[] data) {
        return new ByteBuffer(java.nio.ByteBuffer.wrap(data));
    }

    public static ByteBuffer wrap(byte[] data, int offset, int length) {
        return new ByteBuffer(java.nio.ByteBuffer.wrap(data, offset, length));
    }

    public static ByteBuffer wrap(java.nio.ByteBuffer nioBuffer) {
        return new ByteBuffer(nioBuffer);
    }

    /**
     * @return the underlying NIO buffer
     */
    public java.nio.ByteBuffer buf() {
        return buf;
    }

    /**
     * Nothing is pooled, so releasing only drops nothing; kept for callers that hand buffers back.
     */
    public void release() {
    }

    public boolean isAutoExpand() {
        return autoExpand;
    }

    public ByteBuffer setAutoExpand(boolean autoExpand) {
        this.autoExpand = autoExpand;
        return this;
    }

    /**
     * Makes room for needed more bytes after the position, growing the buffer if auto-expand is
     * on.
     */
    public ByteBuffer expand(int needed) {
        // end is the position the write will reach. Example: capacity 10, limit 10, position 8 and
        // needed 5 give end 13, past the capacity, so the new capacity is max(13, max(16, 20)) =
        // 20 and the limit becomes 13. With limit 8, position 8 and capacity 10, needed 1 only
        // moves the limit to 9.
        int end = buf.position() + needed;
        if (end > buf.limit()) {
            // Without autoExpand a shortfall throws here, before anything is written.
            if (!autoExpand) {
                throw new BufferOverflowException();
            }
            if (end > buf.capacity()) {
                // Doubling keeps repeated small puts to few copies, and the floor of 16 lets a
                // zero-capacity buffer grow.
                int newCapacity = Math.max(end, Math.max(16, buf.capacity() * 2));
                // The copy stays direct or heap, matching the buffer it replaces.
                java.nio.ByteBuffer nb = buf.isDirect() ? java.nio.ByteBuffer.allocateDirect(newCapacity) : java.nio.ByteBuffer.allocate(newCapacity);
                int pos = buf.position();
                // flip limits the old buffer to the bytes before the position, which are copied to
                // the start of nb; the position is then restored so the write continues where it
                // was.
                buf.flip();
                nb.put(buf);
                nb.position(pos);
                buf = nb;
            }
            // Only the room asked for is opened; the limit is set exactly to end.
            buf.limit(end);
        }
        return this;
    }

    /**
     * Without autoExpand no check is made here, and the NIO put throws BufferOverflowException
     * itself.
     */
    private void grow(int needed) {
        if (autoExpand) {
            expand(needed);
        }
    }

    public int capacity() {
        return buf.capacity();
    }

    public int position() {
        return buf.position();
    }

    public ByteBuffer position(int newPosition) {
        buf.position(newPosition);
        return this;
    }

    public int limit() {
        return buf.limit();
    }

    public ByteBuffer limit(int newLimit) {
        buf.limit(newLimit);
        return this;
    }

    public ByteBuffer mark() {
        buf.mark();
        return this;
    }

    public ByteBuffer reset() {
        buf.reset();
        return this;
    }

    public ByteBuffer clear() {
        buf.clear();
        return this;
    }

    public ByteBuffer flip() {
        buf.flip();
        return this;
    }

    public ByteBuffer rewind() {
        buf.rewind();
        return this;
    }

    public ByteBuffer compact() {
        buf.compact();
        return this;
    }

    public int remaining() {
        return buf.remaining();
    }

    public boolean hasRemaining() {
        return buf.hasRemaining();
    }

    /**
     * With autoExpand, room for the skipped bytes is made first; without it, skipping past the
     * limit makes the NIO position call throw IllegalArgumentException.
     */
    public ByteBuffer skip(int size) {
        grow(size);
        buf.position(buf.position() + size);
        return this;
    }

    /**
     * @return a buffer sharing the content with its own position, limit and mark
     */
    public ByteBuffer duplicate() {
        return new ByteBuffer(buf.duplicate());
    }

    public ByteBuffer slice() {
        return new ByteBuffer(buf.slice());
    }

    public ByteBuffer asReadOnlyBuffer() {
        return new ByteBuffer(buf.asReadOnlyBuffer());
    }

    public byte get() {
        return buf.get();
    }

    public byte get(int index) {
        return buf.get(index);
    }

    public ByteBuffer get(byte[] dst) {
        buf.get(dst);
        return this;
    }

    public ByteBuffer get(byte[] dst, int offset, int length) {
        buf.get(dst, offset, length);
        return this;
    }

    public short getShort() {
        return buf.getShort();
    }

    public int getInt() {
        return buf.getInt();
    }

    public long getLong() {
        return buf.getLong();
    }

    public ByteBuffer put(byte b) {
        grow(1);
        buf.put(b);
        return this;
    }

    /**
     * The absolute put does not grow, so the index must already be below the limit.
     */
    public ByteBuffer put(int index, byte b) {
        buf.put(index, b);
        return this;
    }

    public ByteBuffer put(byte[] src) {
        return put(src, 0, src.length);
    }

    public ByteBuffer put(byte[] src, int offset, int length) {
        grow(length);
        buf.put(src, offset, length);
        return this;
    }

    /**
     * Puts the remaining bytes of src, advancing both.
     */
    public ByteBuffer put(ByteBuffer src) {
        return put(src.buf());
    }

    public ByteBuffer put(java.nio.ByteBuffer src) {
        // Room for every remaining byte of src is made before the copy, because the NIO put needs
        // it all at once.
        grow(src.remaining());
        buf.put(src);
        return this;
    }

    public ByteBuffer putShort(short value) {
        grow(2);
        buf.putShort(value);
        return this;
    }

    public ByteBuffer putInt(int value) {
        grow(4);
        buf.putInt(value);
        return this;
    }

    public ByteBuffer putLong(long value) {
        grow(8);
        buf.putLong(value);
        return this;
    }

    /**
     * Encodes the characters with the encoder at the position.
     */
    public ByteBuffer putString(CharSequence val, CharsetEncoder encoder) throws CharacterCodingException {
        // An empty sequence returns without locking or resetting the encoder.
        if (val.length() == 0) {
            return this;
        }
        // an encoder has state: writers that share one take turns
        synchronized (encoder) {
            CharBuffer in = CharBuffer.wrap(val);
            // reset clears state left by an earlier use, so each call starts a fresh encoding.
            encoder.reset();
            for (;;) {
                // endOfInput is true because the whole sequence is given at once; flush writes out
                // whatever the encoder still holds.
                CoderResult cr = in.hasRemaining() ? encoder.encode(in, buf, true) : encoder.flush(buf);
                if (cr.isUnderflow()) {
                    if (in.hasRemaining()) {
                        continue;
                    }
                    // Underflow with all input used leaves only the flush; an overflow from the
                    // flush falls through to the overflow branch below.
                    cr = encoder.flush(buf);
                    if (cr.isUnderflow()) {
                        break;
                    }
                }
                if (cr.isOverflow()) {
                    if (!autoExpand) {
                        throw new BufferOverflowException();
                    }
                    // The room covers the worst case for the chars left, plus 16 for flush output.
                    // For example, 10 chars left with maxBytesPerChar 3.0 ask for 46 bytes; when
                    // only the flush overflowed, nothing is left in `in` and 16 are asked for.
                    expand((int) Math.ceil(in.remaining() * encoder.maxBytesPerChar()) + 16);
                    continue;
                }
                // Any other result means malformed or unmappable input and throws the matching
                // CharacterCodingException.
                cr.throwException();
            }
        }
        return this;
    }

    /**
     * Decodes the remaining bytes with the decoder; the position moves to the limit.
     */
    public String getString(CharsetDecoder decoder) throws CharacterCodingException {
        // An empty buffer returns the empty string without touching the decoder.
        if (!buf.hasRemaining()) {
            return "";
        }
        decoder.reset();
        // decode consumes buf itself from its position to its limit.
        return decoder.decode(buf).toString();
    }

    /**
     * @return a stream reading the remaining bytes; reading moves this buffer's position.
     */
    public InputStream asInputStream() {
        return new InputStream() {
            @Override
            public int read() {
                // Masking gives 0 to 255, so a 0xFF byte is not taken for the -1 that marks end of
                // stream.
                return buf.hasRemaining() ? (buf.get() & 0xff) : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // A zero-length request returns 0 even at the end; otherwise -1 means no bytes are
                // left.
                if (len == 0) {
                    return 0;
                }
                int n = Math.min(len, buf.remaining());
                if (n == 0) {
                    return -1;
                }
                buf.get(b, off, n);
                return n;
            }

            @Override
            public int available() {
                return buf.remaining();
            }

            @Override
            public long skip(long n) throws IOException {
                // Skips at most the remaining bytes and returns how many it skipped.
                int s = (int) Math.min(n, buf.remaining());
                buf.position(buf.position() + s);
                return s;
            }
        };
    }

    /**
     * @return the remaining bytes as hex pairs separated by spaces
     */
    public String getHexDump() {
        // Reads by index, so the position is unchanged. Example: remaining bytes 0x0A and 0xFF
        // give "0A FF"; forDigit yields lowercase, hence the final toUpperCase.
        StringBuilder sb = new StringBuilder(buf.remaining() * 3);
        for (int i = buf.position(); i < buf.limit(); i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            int b = buf.get(i) & 0xff;
            sb.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString().toUpperCase();
    }

    @Override
    public int hashCode() {
        // Hash, equality and order come from the NIO buffer, so they depend only on the remaining
        // bytes and not on autoExpand; they change whenever the position, limit or content does.
        return buf.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ByteBuffer) && buf.equals(((ByteBuffer) o).buf);
    }

    public int compareTo(ByteBuffer o) {
        return buf.compareTo(o.buf);
    }

    @Override
    public String toString() {
        return "ByteBuffer[pos=" + buf.position() + " lim=" + buf.limit() + " cap=" + buf.capacity() + ']';
    }
}
