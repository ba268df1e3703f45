/*
 * Defines the shared pipeline that turns a PCM AudioInputStream into encoded audio through a
 * SmartAudioEncoder, with subclasses supplying the format-specific steps. Each public entry point
 * first calls preprocess to adapt the source stream, then calls buildConfig on the adapted format,
 * and only then opens an encoder stream over the adapted source. getAudioInputStream returns a
 * byte-oriented stream, and getAudioInputStreamFramed returns one that yields one encoded frame
 * per read. If the encoder stream cannot be built or opened, it is closed and the failure is
 * rethrown as an IllegalStateException.
 */
package com.zalrelix.media.audio.codecs.sampled.convert.smart;

import com.zalrelix.media.audio.IAudioInputStreamFramed;
import com.zalrelix.media.audio.codecs.share.AudioLogger;
import com.zalrelix.media.audio.codecs.share.sampled.Encodings;
import com.zalrelix.media.audio.codecs.share.sampled.convert.BaseFormatConversionProvider;
import com.zalrelix.media.codec.audio.smart.SmartAudioEncoderConfig;

import java.util.Collection;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public abstract class SmartConversionProvider extends BaseFormatConversionProvider {

    /**
     * One flag controls tracing for both the provider and the encoded stream, because the value is
     * taken from SmartEncodedInputStream.
     */
    protected static final boolean traceEnabled = SmartEncodedInputStream.traceEnabled;

    protected static final int notSpecified = AudioSystem.NOT_SPECIFIED;

    protected static final Encoding pcmSignedEncoding = Encodings.getEncoding("PCM_SIGNED");

    public SmartConversionProvider(Collection sourceFormats, Collection targetFormats) {
        super(sourceFormats, targetFormats);
    }

    /**
     * Returns the stream that will actually be encoded, which may be a converted wrapper around
     * the input; its format is what buildConfig receives.
     */
    protected abstract AudioInputStream preprocess(AudioInputStream ais);

    /**
     * The second argument is the format after preprocess, not the caller's original source format.
     */
    protected abstract SmartAudioEncoderConfig buildConfig(AudioFormat targetFormat, AudioFormat ais);

    @Override
    public AudioInputStream getAudioInputStream(AudioFormat targetFormat, AudioInputStream sourceStream) {
        
        if (traceEnabled) {
            log("getAudioInputStream: from: " + sourceStream.getFormat() + " to: " + targetFormat);
        }

        // This must run before buildConfig, because the encoder configuration is derived from the
        // converted format, not from the original one.
        sourceStream = preprocess(sourceStream);

        SmartAudioEncoderConfig config = buildConfig(targetFormat, sourceStream.getFormat());
        if (traceEnabled) {
            log("Configuration " + config);
        }

        SmartEncodedInputStream encStream = null;
        final AudioInputStream encAis;
        // Exceptions from preprocess or buildConfig are thrown before this block, so they reach
        // the caller unwrapped.
        try {
            encStream = new SmartEncodedInputStream();
            encStream.open(config, sourceStream);
            // The frame length is left unspecified because the encoded stream has no fixed length.
            encAis = new AudioInputStream(encStream, targetFormat, AudioSystem.NOT_SPECIFIED );
        } catch (Throwable e) {
            // Closing here destroys the encoder and closes the adopted source, so a failed open
            // does not leave either one open; encStream is still null if the constructor itself
            // failed.
            if (null != encStream) {
                encStream.close();
            }
            throw new IllegalStateException("Cannot create smart convertor convertor from: '"
                    + sourceStream.getFormat() +  "' to: '"+ targetFormat + '\'', e);
        }
        if (traceEnabled) {
            log("getAudioInputStream returns " + encAis);
        }
        return encAis;
    }


    @Override
    public IAudioInputStreamFramed getAudioInputStreamFramed(AudioFormat targetFormat, AudioInputStream sourceStream) {
        
        if (traceEnabled) {
            log("getAudioInputStreamFramed: from: " + sourceStream.getFormat() + " to: " + targetFormat);
        }

        sourceStream = preprocess(sourceStream);

        SmartAudioEncoderConfig config = buildConfig(targetFormat, sourceStream.getFormat());
        if (traceEnabled) {
            log("Configuration " + config);
        }

        SmartFramedInputStream encStream = null;
        try {
            // Unlike the byte stream, the framed stream carries the target format itself and is
            // returned directly, without an AudioInputStream wrapper.
            encStream = new SmartFramedInputStream(targetFormat);
            encStream.open(config, sourceStream);
        } catch (Throwable e) {
            if (null != encStream) {
                encStream.close();
            }
            throw new IllegalStateException("Cannot create Smart convertor from: '"
                    + sourceStream.getFormat() +  "' to: '"+ targetFormat + '\'', e);
        }
        if (traceEnabled) {
            log("getAudioInputStreamFramed returns " + encStream);
        }
        return encStream;
    }

    /**
     * The flag is checked again here, so callers may log without testing traceEnabled first.
     */
    protected static void log(String message) {
        if (SmartEncodedInputStream.traceEnabled) {
            AudioLogger.traceInfo("Smart", "SmartConversionProvider: " + message);
        }
    }
}
