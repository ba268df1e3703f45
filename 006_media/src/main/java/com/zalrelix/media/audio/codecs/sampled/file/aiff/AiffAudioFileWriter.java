package com.zalrelix.media.audio.codecs.sampled.file.aiff;

import com.zalrelix.media.audio.codecs.share.sampled.file.AudioFileWriterAdapter;
import com.sun.media.sound.AiffFileWriter;

/**
 * Writes AIFF files, handing on to the JDK's AiffFileWriter.
 */
public final class AiffAudioFileWriter extends AudioFileWriterAdapter {

	public AiffAudioFileWriter() {
		super(new AiffFileWriter());
	}
}
