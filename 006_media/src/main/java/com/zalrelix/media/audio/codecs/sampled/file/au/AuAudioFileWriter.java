package com.zalrelix.media.audio.codecs.sampled.file.au;

import com.zalrelix.media.audio.codecs.share.sampled.file.AudioFileWriterAdapter;
import com.sun.media.sound.AuFileWriter;

/**
 * Writes AU files, handing on to the JDK's AuFileWriter.
 */
public final class AuAudioFileWriter extends AudioFileWriterAdapter {

	public AuAudioFileWriter() {
		super(new AuFileWriter());
	}
}
