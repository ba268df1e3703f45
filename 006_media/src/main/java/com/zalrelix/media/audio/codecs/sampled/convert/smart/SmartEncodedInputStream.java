/*
 * Presents encoder output as a plain InputStream that is filled on demand. open attaches the
 * encoder to the source and makes a DecodedBuffer its output, so every encodeNextFrame appends
 * encoded bytes to that buffer. Reads first drain whatever is buffered and encode further frames
 * only when the buffer is empty. Reading stops once the encoder reports that it has no more
 * frames. open must be called before any read.
 */
package com.zalrelix.media.audio.codecs.sampled.convert.smart;

import com.zalrelix.media.audio.codecs.share.AudioLogger;
import com.zalrelix.media.codec.audio.smart.SmartAudioEncoder;
import com.zalrelix.media.codec.audio.smart.SmartAudioEncoderConfig;
import com.zalrelix.media.codec.smart.SmartEncoderException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream, that returns ENCODED data.
 */
final class SmartEncodedInputStream extends InputStream {

    static final boolean traceEnabled =  AudioLogger.TraceAudioConverter ;

    /**
     * This becomes true when encodeNextFrame returns false; after that, no further encoding is
     * attempted.
     */
    private boolean eof = false;

    private InputStream source = null;

    private final SmartAudioEncoder encoder;

    private final DecodedBuffer buffer;

    SmartEncodedInputStream(){
        this.encoder = new SmartAudioEncoder();
        this.buffer = new DecodedBuffer();
    }

    /**
     * The buffer is reset before the encoder is opened, so no leftover bytes are served after a
     * reopen.
     */
    public synchronized void open(SmartAudioEncoderConfig config, InputStream adoptedSource) throws IOException, SmartEncoderException {
        this.source = adoptedSource;
        this.encoder.createEncoder(config);
        buffer.reset();
        this.encoder.openEncoder(this.source, buffer);
    }

    @Override
    public int read() throws IOException {
        // A single-byte read goes through the array path, skips any zero-length result, and masks
        // the byte to the range 0..255.
        final byte[] b = new byte[1];
        int r;
        while (-1 != (r = read(b))) {
            if (r != 0) {
                return (int) b[0] & 0xFF;
            }
        }
        return -1;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        // Buffered bytes are always served before anything else, even when end of stream has
        // already been flagged.
        if (0 < buffer.remaining()) {
            return buffer.readBytes(b, off, len);
        }
        if (eof) {
            AudioLogger.traceWarn("Smart", "EOF is already reached");
            return -1;
        }
        try {
            // One frame may produce no output, so frames are encoded until some bytes arrive or
            // the encoder runs out; if it runs out with the buffer empty, readBytes returns -1.
            while (0 == buffer.remaining() && !eof) {
                final boolean hasMore = encoder.encodeNextFrame();
                if (traceEnabled) {
                    AudioLogger.traceInfo("Smart", "Encode frame. hasMore=" + hasMore);
                }
                if (false == hasMore) {
                    eof = true;
                }
            }
        } catch (SmartEncoderException e) {
            // Encoder failures are wrapped in IOException with the original as cause, to fit the
            // InputStream contract.
            IOException ioEx = new IOException(e.getMessage());
            ioEx.initCause(e);
            throw ioEx;
        }
        return buffer.readBytes(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return buffer.remaining();
    }

    @Override
    public synchronized void close() {
        if (null != encoder) {
            try {
                encoder.destroyEncoder();
            } catch (Throwable e) {
                AudioLogger.traceErr("Smart", e);
            }
        }
        if (null != source) {
            try {
                source.close();
                source = null;

            } catch (IOException e) {
                AudioLogger.traceErr("Smart", e);
            }
        }
    }

    /**
     * Keeps a read index, position, next to the inherited write index, count, so that bytes
     * between the two are still unread.
     */
    private static class DecodedBuffer extends ByteArrayOutputStream {
        protected int position = 0;
        public synchronized int readBytes(byte[] dest, int offset, int length) {
            if (dest == null) {
                throw new NullPointerException("array");
            }
            // The check offset + length < 0 catches int overflow; for example, offset 10 with
            // length Integer.MAX_VALUE wraps to a negative sum.
            if (offset < 0 || offset > dest.length || length < 0 ||
                    ((offset + length) > dest.length) || (offset + length < 0)) {
                throw new IndexOutOfBoundsException(
                        "offset=" + offset + " length=" + length + " buffer=" + buf.length);
            }
            final int empty = 0;
            if (empty >= remaining()) {
                return -1;
            }
            final int bytesToCopy = Math.min(length, remaining());
            System.arraycopy(buf, position, dest, offset, bytesToCopy);
            if (traceEnabled) {
                AudioLogger.traceInfo("Smart", "Copy pos=" + position + " count=" + count + " to offset=" + offset + " length=" + length);
            }

            position += bytesToCopy;

            // Once everything is drained, the buffer is reset so that writes start again at index
            // 0. For example, with count 100, position 60 and length 64, 40 bytes are copied,
            // position reaches 100 and both indexes return to 0.
            if (empty >= remaining()) {
                reset();
            }
            return bytesToCopy;
        }

        public synchronized int remaining(){
            return count - position;
        }

        @Override
        public synchronized void reset() {
            super.reset();
            position = 0;
        }
    }
}
