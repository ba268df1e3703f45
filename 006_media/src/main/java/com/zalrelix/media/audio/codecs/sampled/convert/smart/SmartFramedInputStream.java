/*
 * Exposes a SmartAudioEncoder through IAudioInputStreamFramed, producing one encoded frame per
 * readFrame call. open attaches the encoder to the source and gives it a DelegateOutputStream as
 * its fixed output. Each readFrame points the delegate at the caller's stream, encodes one frame,
 * and detaches the delegate again, so encoded bytes go straight to the caller without buffering.
 * close destroys the encoder and closes the adopted source.
 */
package com.zalrelix.media.audio.codecs.sampled.convert.smart;

import com.zalrelix.media.audio.IAudioInputStreamFramed;
import com.zalrelix.media.audio.codecs.share.AudioLogger;
import com.zalrelix.media.codec.audio.smart.SmartAudioEncoder;
import com.zalrelix.media.codec.audio.smart.SmartAudioEncoderConfig;
import com.zalrelix.media.codec.smart.SmartEncoderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * This wrapper collected ENCODED frames and provides them with READ_FRAME semantic
 *
 */
final class SmartFramedInputStream implements IAudioInputStreamFramed {

    static final boolean traceEnabled = AudioLogger.TraceAudioConverter ;

    /** Wrapped original stream untouched. Just for compliance with IAudioInputStreamFramed interface.
     * @see #close()
     */
    private InputStream source = null;

    /**
     * This is the target format given at construction, and getFormat returns it unchanged.
     */
    private final AudioFormat format;

    private final SmartAudioEncoder encoder;

    /**
     * The encoder receives this one delegate at open; only its target changes between calls.
     */
    private final DelegateOutputStream delegate;
    
    SmartFramedInputStream(AudioFormat targetFormat){
        this.format = targetFormat;
        this.encoder = new SmartAudioEncoder();
        this.delegate = new DelegateOutputStream();
    }

    /**
     * open must be called before readFrame; the source is kept so that close can close it.
     */
    public synchronized void open(SmartAudioEncoderConfig config, InputStream adoptedSource) throws IOException, SmartEncoderException {
        this.source = adoptedSource;
        this.encoder.createEncoder(config);
        this.encoder.openEncoder(this.source, this.delegate);
    }

    /**
     * Teardown errors are logged, not thrown; source is set to null only after it closes
     * successfully.
     */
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

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public boolean readFrame(OutputStream out) throws IOException {
        try {
            // Any bytes the encoder writes during this call go to out, and only during this call.
            delegate.setTarget(out);
            final boolean hasMore = encoder.encodeNextFrame();
            if (traceEnabled) {
                AudioLogger.traceInfo("Smart", "Encode frame. hasMore=" + hasMore);
            }
            // False means the encoder has no more frames to produce.
            return hasMore;

        } catch (SmartEncoderException e) {
            IOException ioEx = new IOException(e.getMessage());
            ioEx.initCause(e);
            throw ioEx;
        } finally {
            // Detaching in finally means later encoder writes fail with IOException instead of
            // reaching a stream the caller no longer expects to receive data.
            delegate.setTarget(null);
        }
    }

    /**
     * Forwards every write and flush to the current target and throws IOException when no target
     * is set.
     */
    private static class DelegateOutputStream extends OutputStream {
        private OutputStream target;
        public void setTarget(OutputStream target) {
            this.target = target;
        }

        @Override
        public void write(int b) throws IOException {
            if (target == null) throw new IOException("DelegateOutputStream has no target");
            target.write(b);
        }
        @Override
        public void write(byte[] b) throws IOException {
            if (target == null) throw new IOException("DelegateOutputStream has no target");
            target.write(b);
        }
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (target == null) throw new IOException("DelegateOutputStream has no target");
            target.write(b, off, len);
        }
        @Override
        public void flush() throws IOException {
            if (target == null) throw new IOException("DelegateOutputStream has no target");
            target.flush();
        }
    }

}
