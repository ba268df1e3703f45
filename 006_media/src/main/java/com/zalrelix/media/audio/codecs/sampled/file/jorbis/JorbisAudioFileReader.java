package com.zalrelix.media.audio.codecs.sampled.file.jorbis;

/**
 * Reads Ogg Vorbis files, handing on to the reader of vorbisspi.
 */
public final class JorbisAudioFileReader extends javazoom.spi.vorbis.sampled.file.VorbisAudioFileReader {
}
