/*
 * Stand-in for the native "smart" audio encoder (AMR-WB / AAC codec library), which is not
 * available: it answers as a machine without that codec, so creating an encoder fails.
 */
package com.zalrelix.media.codec.audio.smart;

import com.zalrelix.media.codec.smart.SmartEncoderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SmartAudioEncoder {
    private static final String NO_CODEC = "The smart audio codec library is not installed";

    public void createEncoder(SmartAudioEncoderConfig config) throws SmartEncoderException {
        throw new SmartEncoderException(NO_CODEC + ": cannot encode " + config);
    }

    public void openEncoder(InputStream source, OutputStream target) throws IOException,
            SmartEncoderException {
        throw new SmartEncoderException(NO_CODEC);
    }

    public boolean encodeNextFrame() throws SmartEncoderException {
        throw new SmartEncoderException(NO_CODEC);
    }

    /** No encoder is ever created, so there is nothing to release. */
    public void destroyEncoder() {
    }
}
