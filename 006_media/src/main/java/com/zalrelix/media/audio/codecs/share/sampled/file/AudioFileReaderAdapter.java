/*
 * Makes a given file reader act as this AudioFileReader. Each of the six overridden methods reads
 * a format or an audio stream from an input stream, URL or file by passing its argument to that
 * reader, and returns the reader's result or lets its exceptions through unchanged.
 */
package com.zalrelix.media.audio.codecs.share.sampled.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

/**
 * A file reader that hands every call on to the reader of a library or of the JDK.
 */
public abstract class AudioFileReaderAdapter extends AudioFileReader {

	/**
	 * The reader doing all the work; final, so it never changes after construction.
	 */
	private final AudioFileReader reader;

	/**
	 * Protected, so only a subclass chooses the reader; null is kept as given and makes every
	 * later call throw NullPointerException.
	 */
	protected AudioFileReaderAdapter(AudioFileReader reader) {
		this.reader = reader;
	}

	@Override
	public AudioFileFormat getAudioFileFormat(InputStream stream) throws UnsupportedAudioFileException,
			IOException {
		return reader.getAudioFileFormat(stream);
	}

	@Override
	public AudioFileFormat getAudioFileFormat(URL url) throws UnsupportedAudioFileException, IOException {
		return reader.getAudioFileFormat(url);
	}

	@Override
	public AudioFileFormat getAudioFileFormat(File file) throws UnsupportedAudioFileException, IOException {
		return reader.getAudioFileFormat(file);
	}

	@Override
	public AudioInputStream getAudioInputStream(InputStream stream) throws UnsupportedAudioFileException,
			IOException {
		return reader.getAudioInputStream(stream);
	}

	@Override
	public AudioInputStream getAudioInputStream(URL url) throws UnsupportedAudioFileException, IOException {
		return reader.getAudioInputStream(url);
	}

	@Override
	public AudioInputStream getAudioInputStream(File file) throws UnsupportedAudioFileException,
			IOException {
		return reader.getAudioInputStream(file);
	}
}
