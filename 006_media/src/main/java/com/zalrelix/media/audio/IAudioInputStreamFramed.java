package com.zalrelix.media.audio;

import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * An audio stream read one encoded frame at a time.
 */
public interface IAudioInputStreamFramed {

	/** The format of the frames. */
	public AudioFormat getFormat();

	/**
	 * Writes the next frame to out.
	 * @return false when no frame follows
	 */
	public boolean readFrame(OutputStream out) throws IOException;

	/** Releases the stream and its source. */
	public void close();
}
