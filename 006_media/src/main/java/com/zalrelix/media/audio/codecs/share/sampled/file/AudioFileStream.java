/*
 * Describes an audio source that reports its format and length, is read into caller buffers, then
 * closed.
 */
package com.zalrelix.media.audio.codecs.share.sampled.file;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Audio file stream
 */
public interface AudioFileStream {
	public AudioFormat getFormat();

	public long getLength();

	public int read(byte[] data, int off, int len) throws IOException;

	public void close() throws IOException;
}
