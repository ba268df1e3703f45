package com.zalrelix.media.audio.codecs.sampled.file.mpeg;

/**
 * Reads MPEG audio (MP3) files, handing on to the reader of mp3spi.
 */
public final class MpegAudioFileReader extends javazoom.spi.mpeg.sampled.file.MpegAudioFileReader {
}
