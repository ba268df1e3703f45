package com.zalrelix.media.audio.codecs.sampled.file.aiff;

import com.zalrelix.media.audio.codecs.share.sampled.file.AudioFileReaderAdapter;
import com.sun.media.sound.AiffFileReader;

/**
 * Reads AIFF files, handing on to the JDK's AiffFileReader.
 */
public final class AiffAudioFileReader extends AudioFileReaderAdapter {

	public AiffAudioFileReader() {
		super(new AiffFileReader());
	}
}
