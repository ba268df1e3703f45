/*
 * Stand-in for the native "smart" audio decoder (AMR-WB / AAC codec library), which is not
 * available: it answers as a machine without that codec, so creating a decoder fails.
 */
package com.zalrelix.media.codec.audio.smart;

import com.zalrelix.media.codec.smart.SmartDecoderException;

import java.io.IOException;
import java.io.InputStream;

public class SmartAudioDecoder {
    private static final String NO_CODEC = "The smart audio codec library is not installed";

    public void createDecoder() throws SmartDecoderException {
        throw new SmartDecoderException(NO_CODEC);
    }

    public void openDecoder(InputStream input, long length) throws IOException, SmartDecoderException {
        throw new SmartDecoderException(NO_CODEC);
    }

    public int decodeNextFrame(byte[] buffer) throws SmartDecoderException {
        throw new SmartDecoderException(NO_CODEC);
    }

    /** No decoder is ever created, so there is nothing to release. */
    public void close() {
    }
}
