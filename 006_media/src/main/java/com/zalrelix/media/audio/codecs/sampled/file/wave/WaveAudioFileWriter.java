package com.zalrelix.media.audio.codecs.sampled.file.wave;

import com.zalrelix.media.audio.codecs.share.sampled.file.AudioFileWriterAdapter;
import com.sun.media.sound.WaveFileWriter;

/**
 * Writes WAVE files, handing on to the JDK's WaveFileWriter.
 */
public final class WaveAudioFileWriter extends AudioFileWriterAdapter {

	public WaveAudioFileWriter() {
		super(new WaveFileWriter());
	}
}
