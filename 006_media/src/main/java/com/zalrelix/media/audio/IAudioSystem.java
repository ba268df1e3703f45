/*
 * Interface the media code uses for mixers, lines, format conversion and reading and writing audio
 * files. AudioSystemFactory.getDefault gives the shared instance, built by the provider registry
 * with its readers, writers and converters. Each file type class in the library gives its name
 * pattern in the same '|'-joined form that getPatternExtensionRead returns.
 */
package com.zalrelix.media.audio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The calls of {@link javax.sound.sampled.AudioSystem}, served by an instance with its own set of
 * providers, plus framed conversion and the pattern of the file extensions it reads.
 */
public interface IAudioSystem {

	public Mixer.Info[] getMixerInfo();

	public Mixer getMixer(Mixer.Info info);

	public Line.Info[] getSourceLineInfo(Line.Info info);

	public Line.Info[] getTargetLineInfo(Line.Info info);

	public boolean isLineSupported(Line.Info info);

	public Line getLine(Line.Info info) throws LineUnavailableException;

	/**
	 * The overloads taking a Mixer.Info take the clip or line from that mixer; those without one
	 * leave the choice of mixer to the system.
	 */
	public Clip getClip() throws LineUnavailableException;

	public Clip getClip(Mixer.Info info) throws LineUnavailableException;

	public SourceDataLine getSourceDataLine(AudioFormat format) throws LineUnavailableException;

	public SourceDataLine getSourceDataLine(AudioFormat format, Mixer.Info info)
			throws LineUnavailableException;

	public TargetDataLine getTargetDataLine(AudioFormat format) throws LineUnavailableException;

	public TargetDataLine getTargetDataLine(AudioFormat format, Mixer.Info info)
			throws LineUnavailableException;

	/**
	 * Encoding queries: what sourceEncoding or sourceFormat can be converted to, using the
	 * converters this system holds.
	 */
	public AudioFormat.Encoding[] getTargetEncodings(AudioFormat.Encoding sourceEncoding);

	public AudioFormat.Encoding[] getTargetEncodings(AudioFormat sourceFormat);

	public boolean isConversionSupported(AudioFormat.Encoding targetEncoding, AudioFormat sourceFormat);

	/**
	 * Converts the whole stream to targetEncoding. The framed overload below takes the same
	 * arguments but gives one encoded frame per readFrame call, returning false at the end.
	 */
	public AudioInputStream getAudioInputStream(AudioFormat.Encoding targetEncoding,
			AudioInputStream sourceStream);

	public IAudioInputStreamFramed getAudioInputStreamFramed(AudioFormat.Encoding targetEncoding,
			AudioInputStream sourceStream);

	/**
	 * Formats of targetEncoding reachable from sourceFormat; the format overloads below then test
	 * and perform that exact conversion.
	 */
	public AudioFormat[] getTargetFormats(AudioFormat.Encoding targetEncoding, AudioFormat sourceFormat);

	public boolean isConversionSupported(AudioFormat targetFormat, AudioFormat sourceFormat);

	public AudioInputStream getAudioInputStream(AudioFormat targetFormat, AudioInputStream sourceStream);

	public IAudioInputStreamFramed getAudioInputStreamFramed(AudioFormat targetFormat,
			AudioInputStream sourceStream);

	/**
	 * File format detection and opening accept a stream, a URL or a File, as in Java Sound; an
	 * unknown format throws UnsupportedAudioFileException.
	 */
	public AudioFileFormat getAudioFileFormat(InputStream stream)
			throws UnsupportedAudioFileException, IOException;

	public AudioFileFormat getAudioFileFormat(URL url) throws UnsupportedAudioFileException, IOException;

	public AudioFileFormat getAudioFileFormat(File file) throws UnsupportedAudioFileException, IOException;

	public AudioInputStream getAudioInputStream(InputStream stream)
			throws UnsupportedAudioFileException, IOException;

	public AudioInputStream getAudioInputStream(URL url) throws UnsupportedAudioFileException, IOException;

	public AudioInputStream getAudioInputStream(File file) throws UnsupportedAudioFileException, IOException;

	/**
	 * File types this system can write, either in general or for the format of the given stream.
	 */
	public AudioFileFormat.Type[] getAudioFileTypes();

	public boolean isFileTypeSupported(AudioFileFormat.Type fileType);

	public AudioFileFormat.Type[] getAudioFileTypes(AudioInputStream stream);

	public boolean isFileTypeSupported(AudioFileFormat.Type fileType, AudioInputStream stream);

	/**
	 * Writes stream as fileType to out and returns the byte count, as AudioSystem.write does; the
	 * File overload writes to that file.
	 */
	public int write(AudioInputStream stream, AudioFileFormat.Type fileType, OutputStream out)
			throws IOException;

	public int write(AudioInputStream stream, AudioFileFormat.Type fileType, File out) throws IOException;

	/**
	 * @return the file name patterns this system reads, joined by '|', e.g. "*\.wav|*\.au"
	 */
	public String getPatternExtensionRead();
}
