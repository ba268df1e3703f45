/*
 * Exposes a SmartAudioDecoder as a DecodingAudioInputStream that is filled one frame at a time.
 * The constructor creates and opens the decoder over the given input and fails with
 * IllegalArgumentException if that does not work. Each call to execute decodes one frame into a
 * fixed scratch array and appends it to the base class output buffer. When no frame is left,
 * execute marks end of stream and releases the decoder.
 */
package com.zalrelix.media.audio.codecs.sampled.convert.smart;

import com.zalrelix.media.audio.codecs.share.AudioLogger;
import com.zalrelix.media.audio.codecs.share.sampled.convert.DecodingAudioInputStream;
import com.zalrelix.media.codec.audio.smart.SmartAudioDecoder;
import com.zalrelix.media.codec.smart.SmartDecoderException;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

public class SmartDecodingStream extends DecodingAudioInputStream {

    /**
     * The decoder is set to null once it is released, and execute and close use that null to tell
     * that decoding has finished.
     */
    private SmartAudioDecoder decoder;
    private final byte[] buffer;

    public SmartDecodingStream(AudioFormat format, InputStream input, long length) {
        super(format, -1L);
        decoder = new SmartAudioDecoder();
        try {
            decoder.createDecoder();
            decoder.openDecoder(input, length);
        } catch (IOException e) {
            AudioLogger.traceWarn("Smart", "Exception on creating decoder:" + e);
            decoder.close();
            decoder = null;
            throw new IllegalArgumentException("Unable to open decoder", e);
        } catch (SmartDecoderException e) {
            AudioLogger.traceWarn("Smart", "Exception on creating decoder:" + e);
            decoder.close();
            decoder = null;
            throw new IllegalArgumentException("Unable to create decoder", e);
        }
        // A fixed scratch array of 4000 * 12 * 4 = 192000 bytes receives each decoded frame.
        buffer = new byte[4000 * 12 * 4];
    }

    public void execute() {
        if (null == decoder) {
            AudioLogger.traceWarn("Smart", "Can't execute - decoder closed");
            return;
        }
        int bytesDecoded = -1;
        try {
            // If decoding throws, bytesDecoded stays -1, so the error is handled like a normal end
            // of stream.
            bytesDecoded = decoder.decodeNextFrame(buffer);
        } catch (Exception e) {
            AudioLogger.traceErr("Smart", "Exception on decoding frame", e);
        }
        if (bytesDecoded >= 0) {
            // Only the bytes decoded by this call are copied; leftover data in the scratch array
            // from earlier frames is ignored.
            getOutputBuffer().write(buffer, 0, bytesDecoded);
        } else {
            // no more frames: mark the end of the decoded data
            getOutputBuffer().setEndOfStream();
            decoder.close();
            decoder = null;
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        // This guard avoids closing the decoder a second time when execute has already released
        // it.
        if (null != decoder) {
            decoder.close();
            decoder = null;
        }
    }
}
