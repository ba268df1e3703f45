package com.zalrelix.media.audio.codecs.sampled.file.wave;

import com.zalrelix.media.audio.codecs.share.sampled.file.AudioFileReaderAdapter;
import com.sun.media.sound.WaveFileReader;

/**
 * Reads WAVE files, handing on to the JDK's WaveFileReader.
 */
public final class WaveAudioFileReader extends AudioFileReaderAdapter {

	public WaveAudioFileReader() {
		super(new WaveFileReader());
	}
}
