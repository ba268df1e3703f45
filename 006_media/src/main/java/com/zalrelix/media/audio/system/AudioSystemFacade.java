/*
 * Implements IAudioSystem as a thin pass-through: every mixer, line, conversion, file-format and
 * write call goes straight to the matching static method of javax.sound.sampled.AudioSystem, so
 * results, exceptions and provider lookup all come from the platform's installed services. The two
 * getAudioInputStreamFramed overloads throw UnsupportedOperationException instead and never touch
 * their arguments. The only state is an extension pattern, built once in the constructor from a
 * fixed list of five file types and returned unchanged by getPatternExtensionRead. No call order
 * is required.
 */
package com.zalrelix.media.audio.system;

import com.zalrelix.media.audio.IAudioInputStreamFramed;
import com.zalrelix.media.audio.IAudioSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * This class delegates all methods without modification to the API of the
 * javax.sound.sampled package.
 * <p>
 * The only exceptions are the getAudioInputStreamFramed methods, which are not
 * supported and throw an {@link UnsupportedOperationException}.
 * </p>
 * @see javax.sound.sampled.AudioSystem
 * @see com.zalrelix.media.audio.IAudioSystem
 */
public final class AudioSystemFacade implements IAudioSystem {

	/**
	 * This fixed list drives only the read pattern and is never checked against what AudioSystem
	 * can actually read. Adding a type here changes the pattern but not real support, and the list
	 * order is the order of the entries in the pattern.
	 */
	private static final AudioFileFormat.Type[] SUPPORTED_TYPES = {AudioFileFormat.Type.WAVE,
			AudioFileFormat.Type.AU, AudioFileFormat.Type.AIFF, AudioFileFormat.Type.AIFC,
			AudioFileFormat.Type.SND};

	/** Cached pattern of the file extensions that can be read. */
	private final String patternExtensionRead;

	/**
	 * Create the facade and build the cached extension pattern.
	 */
	public AudioSystemFacade() {
		super();
		// Built once here because SUPPORTED_TYPES never changes; with the five types above the
		// result is *\.wav|*\.au|*\.aif|*\.aifc|*\.snd.
		patternExtensionRead = buildPatternExtension(SUPPORTED_TYPES);
	}

	// -------------------------------------------
	// address the general information about audio
	// -------------------------------------------

	public Mixer.Info[] getMixerInfo() {
		return AudioSystem.getMixerInfo();
	}

	public Mixer getMixer(Mixer.Info info) {
		return AudioSystem.getMixer(info);
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return AudioSystem.getSourceLineInfo(info);
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return AudioSystem.getTargetLineInfo(info);
	}

	public boolean isLineSupported(Line.Info info) {
		return AudioSystem.isLineSupported(info);
	}

	public Line getLine(Line.Info info) throws LineUnavailableException {
		return AudioSystem.getLine(info);
	}

	public Clip getClip() throws LineUnavailableException {
		return AudioSystem.getClip();
	}

	public Clip getClip(Mixer.Info info) throws LineUnavailableException {
		return AudioSystem.getClip(info);
	}

	public SourceDataLine getSourceDataLine(AudioFormat format) throws LineUnavailableException {
		return AudioSystem.getSourceDataLine(format);
	}

	public SourceDataLine getSourceDataLine(AudioFormat format, Mixer.Info info)
			throws LineUnavailableException {
		return AudioSystem.getSourceDataLine(format, info);
	}

	public TargetDataLine getTargetDataLine(AudioFormat format) throws LineUnavailableException {
		return AudioSystem.getTargetDataLine(format);
	}

	public TargetDataLine getTargetDataLine(AudioFormat format, Mixer.Info info)
			throws LineUnavailableException {
		return AudioSystem.getTargetDataLine(format, info);
	}

	// -----------------------------------
	// stream conversions
	// -----------------------------------

	public AudioFormat.Encoding[] getTargetEncodings(AudioFormat.Encoding sourceEncoding) {
		return AudioSystem.getTargetEncodings(sourceEncoding);
	}

	public AudioFormat.Encoding[] getTargetEncodings(AudioFormat sourceFormat) {
		return AudioSystem.getTargetEncodings(sourceFormat);
	}

	public boolean isConversionSupported(AudioFormat.Encoding targetEncoding,
			AudioFormat sourceFormat) {
		return AudioSystem.isConversionSupported(targetEncoding, sourceFormat);
	}

	public AudioInputStream getAudioInputStream(AudioFormat.Encoding targetEncoding,
			AudioInputStream sourceStream) {
		return AudioSystem.getAudioInputStream(targetEncoding, sourceStream);
	}

	public IAudioInputStreamFramed getAudioInputStreamFramed(AudioFormat.Encoding targetEncoding,
			AudioInputStream sourceStream) {
		// Always throws, whatever the arguments. The source stream is neither read nor closed, so
		// the caller still owns it and must close it.
		throw new UnsupportedOperationException(
				"Sun Audio System does not support framed audio stream");
	}

	public AudioFormat[] getTargetFormats(AudioFormat.Encoding targetEncoding,
			AudioFormat sourceFormat) {
		return AudioSystem.getTargetFormats(targetEncoding, sourceFormat);
	}

	public boolean isConversionSupported(AudioFormat targetFormat, AudioFormat sourceFormat) {
		return AudioSystem.isConversionSupported(targetFormat, sourceFormat);
	}

	public AudioInputStream getAudioInputStream(AudioFormat targetFormat,
			AudioInputStream sourceStream) {
		return AudioSystem.getAudioInputStream(targetFormat, sourceStream);
	}

	public IAudioInputStreamFramed getAudioInputStreamFramed(AudioFormat targetFormat,
			AudioInputStream sourceStream) {
		throw new UnsupportedOperationException(
				"Sun Audio System does not support framed audio stream");
	}

	// -----------------------------------
	// stream reading and writing
	// -----------------------------------

	public AudioFileFormat getAudioFileFormat(InputStream stream) throws UnsupportedAudioFileException,
			IOException {
		return AudioSystem.getAudioFileFormat(stream);
	}

	public AudioFileFormat getAudioFileFormat(URL url) throws UnsupportedAudioFileException,
			IOException {
		return AudioSystem.getAudioFileFormat(url);
	}

	public AudioFileFormat getAudioFileFormat(File file) throws UnsupportedAudioFileException,
			IOException {
		return AudioSystem.getAudioFileFormat(file);
	}

	public AudioInputStream getAudioInputStream(InputStream stream) throws UnsupportedAudioFileException,
			IOException {
		// AudioSystem needs a stream that supports mark and reset to probe the header, so a plain
		// stream without them makes this throw IOException.
		return AudioSystem.getAudioInputStream(stream);
	}

	public AudioInputStream getAudioInputStream(URL url) throws UnsupportedAudioFileException,
			IOException {
		return AudioSystem.getAudioInputStream(url);
	}

	public AudioInputStream getAudioInputStream(File file) throws UnsupportedAudioFileException,
			IOException {
		return AudioSystem.getAudioInputStream(file);
	}

	public AudioFileFormat.Type[] getAudioFileTypes() {
		// Lists the types the platform can write, which may differ from SUPPORTED_TYPES used for
		// the read pattern.
		return AudioSystem.getAudioFileTypes();
	}

	public boolean isFileTypeSupported(AudioFileFormat.Type fileType) {
		return AudioSystem.isFileTypeSupported(fileType);
	}

	public AudioFileFormat.Type[] getAudioFileTypes(AudioInputStream stream) {
		return AudioSystem.getAudioFileTypes(stream);
	}

	public boolean isFileTypeSupported(AudioFileFormat.Type fileType, AudioInputStream stream) {
		return AudioSystem.isFileTypeSupported(fileType, stream);
	}

	public int write(AudioInputStream stream, AudioFileFormat.Type fileType, OutputStream out)
			throws IOException {
		// Returns the number of bytes written, as reported by AudioSystem; a file type the
		// platform cannot write surfaces as IllegalArgumentException.
		return AudioSystem.write(stream, fileType, out);
	}

	public int write(AudioInputStream stream, AudioFileFormat.Type fileType, File out)
			throws IOException {
		return AudioSystem.write(stream, fileType, out);
	}

	// -----------------------------------
	// pattern extensions
	// -----------------------------------

	public String getPatternExtensionRead() {
		// Returns the same string built in the constructor on every call; nothing here re-reads
		// the platform's file types.
		return patternExtensionRead;
	}

	/**
	 * Construct the cached pattern of extensions.
	 * @param ff the file types
	 * @return String A pattern of extensions
	 */
	private static final String buildPatternExtension(AudioFileFormat.Type[] ff) {
		// The capacity is only a starting hint of eight chars per type, 40 for five types, and the
		// buffer grows if the entries are longer.
		final StringBuffer sb = new StringBuffer(ff.length * 8);
		for (int i = 0; i < ff.length; i++) {
			final AudioFileFormat.Type af = ff[i];
			// The Java literal yields the three chars *\. so each entry reads as a wildcard
			// followed by an escaped dot, for example *\.wav.
			sb.append("*\\.");
			sb.append(af.getExtension());
			// The separator goes only between entries, so there is no trailing '|'. An empty array
			// would give an empty string.
			if (i < ff.length - 1) {
				sb.append('|');
			}
		}
		return sb.toString();
	}

}
