package com.zalrelix.media.audio.codecs.sampled.file.au;

import com.zalrelix.media.audio.codecs.share.sampled.file.AudioFileReaderAdapter;
import com.sun.media.sound.AuFileReader;

/**
 * Reads AU files, handing on to the JDK's AuFileReader.
 */
public final class AuAudioFileReader extends AudioFileReaderAdapter {

	public AuAudioFileReader() {
		super(new AuFileReader());
	}
}
