package com.zalrelix.media.audio.codecs.sampled.convert.javalayer;

/**
 * Decodes MPEG audio (MP3) to PCM, handing on to the converter of mp3spi.
 */
public final class MpegFormatConversionProvider extends javazoom.spi.mpeg.sampled.convert.MpegFormatConversionProvider {
}
