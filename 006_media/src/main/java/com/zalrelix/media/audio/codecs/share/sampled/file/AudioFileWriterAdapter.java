/*
 * Makes a given file writer act as this AudioFileWriter. Each of the six overridden methods lists
 * file types, tests support or writes a stream by passing its arguments to that writer, and
 * returns the writer's answer unchanged.
 */
package com.zalrelix.media.audio.codecs.share.sampled.file;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.spi.AudioFileWriter;

/**
 * A file writer that hands every call on to the writer of a library or of the JDK.
 */
public abstract class AudioFileWriterAdapter extends AudioFileWriter {

	/**
	 * Set once in the constructor and never replaced.
	 */
	private final AudioFileWriter writer;

	protected AudioFileWriterAdapter(AudioFileWriter writer) {
		this.writer = writer;
	}

	@Override
	public AudioFileFormat.Type[] getAudioFileTypes() {
		return writer.getAudioFileTypes();
	}

	@Override
	public boolean isFileTypeSupported(AudioFileFormat.Type fileType) {
		return writer.isFileTypeSupported(fileType);
	}

	@Override
	public AudioFileFormat.Type[] getAudioFileTypes(AudioInputStream stream) {
		return writer.getAudioFileTypes(stream);
	}

	@Override
	public boolean isFileTypeSupported(AudioFileFormat.Type fileType, AudioInputStream stream) {
		return writer.isFileTypeSupported(fileType, stream);
	}

	@Override
	public int write(AudioInputStream stream, AudioFileFormat.Type fileType, OutputStream out)
			throws IOException {
		// The returned count is whatever the wrapped writer reports for the bytes it wrote;
		// exceptions pass through as thrown.
		return writer.write(stream, fileType, out);
	}

	@Override
	public int write(AudioInputStream stream, AudioFileFormat.Type fileType, File out) throws IOException {
		return writer.write(stream, fileType, out);
	}
}
