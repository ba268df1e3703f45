/*
 * Answers the calls of AudioSystem by walking, in order, the provider lists that a subclass
 * returns per provider class, so the first provider that accepts a request does the work. Line
 * lookups go through findMixer, which prefers the mixer named by the default provider class and
 * instance name, else takes the first mixer supporting the line. Conversions go through
 * findConverter, file reads through read, which tries a preferred reader and then the others, and
 * writes through findWriter. No state is kept between calls: each call fetches the lists again,
 * and gathering calls merge results in provider order.
 */
package com.zalrelix.media.audio.system;

import com.zalrelix.media.audio.IAudioInputStreamFramed;
import com.zalrelix.media.audio.IAudioSystem;
import com.zalrelix.media.audio.codecs.share.sampled.convert.BaseFormatConversionProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;
import javax.sound.sampled.spi.AudioFileWriter;
import javax.sound.sampled.spi.FormatConversionProvider;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The calls of {@link AudioSystem} worked out over the providers that a subclass gives for each
 * provider type: mixers, file readers, file writers and format converters.
 */
abstract class AudioProviderBase implements IAudioSystem {

	/** The format of the lines that getClip asks for, as AudioSystem does. */
	private static final AudioFormat CLIP_FORMAT = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
			AudioSystem.NOT_SPECIFIED, 16, 2, 4, AudioSystem.NOT_SPECIFIED, true);

	/** @return the providers of the type, or null if none can be had */
	protected abstract List getProviders(Class providerClass);

	/** @return the class name of the default provider of the line type, or null */
	protected abstract String getDefaultProviderClassName(Class lineClass);

	/** @return the name of the default mixer of the line type, or null */
	protected abstract String getDefaultInstanceName(Class lineClass);

	/** @return the reader that the file name points to, or null */
	protected abstract AudioFileReader getAudioFileReader(File f);

	/**
	 * Turns a null list into the shared empty list, so every loop below simply runs zero times and
	 * no caller needs its own null check.
	 */
	private List providers(Class providerClass) {
		final List l = getProviders(providerClass);
		return null == l ? Collections.EMPTY_LIST : l;
	}

	// -------------------------------------------
	// mixers and lines
	// -------------------------------------------

	public Mixer.Info[] getMixerInfo() {
		// A List, not a set, so a mixer info that two providers report appears twice.
		final List infos = new ArrayList();
		for (Iterator it = providers(MixerProvider.class).iterator(); it.hasNext();) {
			infos.addAll(Arrays.asList(((MixerProvider) it.next()).getMixerInfo()));
		}
		return (Mixer.Info[]) infos.toArray(new Mixer.Info[infos.size()]);
	}

	/**
	 * @param info the mixer, or null for the default mixer of source data lines
	 */
	public Mixer getMixer(Mixer.Info info) {
		// With no info, the default mixer for source data lines is chosen through findMixer; if no
		// mixer supports such lines, control falls through to the exception.
		if (null == info) {
			final Mixer mixer = findMixer(new Line.Info(SourceDataLine.class));
			if (null != mixer) {
				return mixer;
			}
		} else {
			for (Iterator it = providers(MixerProvider.class).iterator(); it.hasNext();) {
				final MixerProvider provider = (MixerProvider) it.next();
				// Only the first provider that supports the info is asked for the mixer; later
				// providers are not consulted.
				if (provider.isMixerSupported(info)) {
					return provider.getMixer(info);
				}
			}
		}
		throw new IllegalArgumentException("Mixer not supported: " + info);
	}

	/** All mixers of all providers, in provider order. */
	private List getMixers() {
		// Asks each provider for a mixer per info it lists, so each call of getSourceLineInfo or
		// getTargetLineInfo rebuilds the whole list.
		final List mixers = new ArrayList();
		for (Iterator it = providers(MixerProvider.class).iterator(); it.hasNext();) {
			final MixerProvider provider = (MixerProvider) it.next();
			final Mixer.Info[] infos = provider.getMixerInfo();
			for (int i = 0; i < infos.length; i++) {
				mixers.add(provider.getMixer(infos[i]));
			}
		}
		return mixers;
	}

	/**
	 * The mixer supporting the line: the one the default provider class and instance name of the
	 * line type point to, else the first one.
	 */
	private Mixer findMixer(Line.Info info) {
		final Class lineClass = info.getLineClass();
		// Null names act as wildcards: with both null, the first mixer that supports the line is
		// returned at once.
		final String providerName = getDefaultProviderClassName(lineClass);
		final String instanceName = getDefaultInstanceName(lineClass);
		Mixer first = null;
		for (Iterator it = providers(MixerProvider.class).iterator(); it.hasNext();) {
			final MixerProvider provider = (MixerProvider) it.next();
			final Mixer.Info[] infos = provider.getMixerInfo();
			for (int i = 0; i < infos.length; i++) {
				final Mixer mixer = provider.getMixer(infos[i]);
				// The support test comes before the name test, so the default names can never pick
				// a mixer that cannot give the line.
				if (!mixer.isLineSupported(info)) {
					continue;
				}
				// The provider is matched by its exact class name, so a subclass of the named
				// class does not count. Example: a provider name with a null instance name gives
				// the first supporting mixer of a provider of that class; if there is none, the
				// loop ends and the first supporting mixer of any provider is returned.
				if ((null == providerName || provider.getClass().getName().equals(providerName))
						&& (null == instanceName || infos[i].getName().equals(instanceName))) {
					return mixer;
				}
				if (null == first) {
					first = mixer;
				}
			}
		}
		// Null when no mixer supports the line; isLineSupported reads this as false and getLine
		// turns it into an exception.
		return first;
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		final List infos = new ArrayList();
		// Each mixer's matching source line infos are concatenated in mixer order, repeats kept.
		for (Iterator it = getMixers().iterator(); it.hasNext();) {
			infos.addAll(Arrays.asList(((Mixer) it.next()).getSourceLineInfo(info)));
		}
		return (Line.Info[]) infos.toArray(new Line.Info[infos.size()]);
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		final List infos = new ArrayList();
		for (Iterator it = getMixers().iterator(); it.hasNext();) {
			infos.addAll(Arrays.asList(((Mixer) it.next()).getTargetLineInfo(info)));
		}
		return (Line.Info[]) infos.toArray(new Line.Info[infos.size()]);
	}

	public boolean isLineSupported(Line.Info info) {
		// True when any mixer supports the line, not only the default one.
		return null != findMixer(info);
	}

	public Line getLine(Line.Info info) throws LineUnavailableException {
		final Mixer mixer = findMixer(info);
		if (null == mixer) {
			// An unsupported line gives IllegalArgumentException; LineUnavailableException comes
			// only from the mixer's own getLine.
			throw new IllegalArgumentException("No line matching " + info + " is supported.");
		}
		return mixer.getLine(info);
	}

	public Clip getClip() throws LineUnavailableException {
		// Asks for 16-bit signed big-endian stereo, frame size 4 bytes (2 channels times 2 bytes),
		// with sample rate and frame rate left unspecified so any rate fits.
		return (Clip) getLine(new DataLine.Info(Clip.class, CLIP_FORMAT));
	}

	public Clip getClip(Mixer.Info info) throws LineUnavailableException {
		// A null info means the default mixer for source data lines, as getMixer chooses it, and
		// the clip is then requested from that mixer.
		return (Clip) getMixer(info).getLine(new DataLine.Info(Clip.class, CLIP_FORMAT));
	}

	public SourceDataLine getSourceDataLine(AudioFormat format) throws LineUnavailableException {
		return (SourceDataLine) getLine(new DataLine.Info(SourceDataLine.class, format));
	}

	public SourceDataLine getSourceDataLine(AudioFormat format, Mixer.Info info)
			throws LineUnavailableException {
		return (SourceDataLine) getMixer(info).getLine(new DataLine.Info(SourceDataLine.class, format));
	}

	public TargetDataLine getTargetDataLine(AudioFormat format) throws LineUnavailableException {
		return (TargetDataLine) getLine(new DataLine.Info(TargetDataLine.class, format));
	}

	public TargetDataLine getTargetDataLine(AudioFormat format, Mixer.Info info)
			throws LineUnavailableException {
		return (TargetDataLine) getMixer(info).getLine(new DataLine.Info(TargetDataLine.class, format));
	}

	// -----------------------------------
	// stream conversions
	// -----------------------------------

	private List converters() {
		return providers(FormatConversionProvider.class);
	}

	public AudioFormat.Encoding[] getTargetEncodings(AudioFormat.Encoding sourceEncoding) {
		// A converter that accepts the source encoding adds all of its target encodings; the
		// LinkedHashSet keeps first-seen order and drops repeats across converters.
		final Set encodings = new LinkedHashSet();
		for (Iterator it = converters().iterator(); it.hasNext();) {
			final FormatConversionProvider provider = (FormatConversionProvider) it.next();
			if (provider.isSourceEncodingSupported(sourceEncoding)) {
				encodings.addAll(Arrays.asList(provider.getTargetEncodings()));
			}
		}
		return (AudioFormat.Encoding[]) encodings.toArray(new AudioFormat.Encoding[encodings.size()]);
	}

	public AudioFormat.Encoding[] getTargetEncodings(AudioFormat sourceFormat) {
		final Set encodings = new LinkedHashSet();
		for (Iterator it = converters().iterator(); it.hasNext();) {
			encodings.addAll(Arrays.asList(((FormatConversionProvider) it.next())
					.getTargetEncodings(sourceFormat)));
		}
		return (AudioFormat.Encoding[]) encodings.toArray(new AudioFormat.Encoding[encodings.size()]);
	}

	public boolean isConversionSupported(AudioFormat.Encoding targetEncoding, AudioFormat sourceFormat) {
		// An unchanged encoding counts as supported without asking any converter.
		if (sourceFormat.getEncoding().equals(targetEncoding)) {
			return true;
		}
		return null != findConverter(targetEncoding, sourceFormat, false);
	}

	public AudioInputStream getAudioInputStream(AudioFormat.Encoding targetEncoding,
			AudioInputStream sourceStream) {
		// The same stream object is returned, not wrapped, when no conversion is needed.
		if (sourceStream.getFormat().getEncoding().equals(targetEncoding)) {
			return sourceStream;
		}
		final FormatConversionProvider provider = findConverter(targetEncoding,
				sourceStream.getFormat(), false);
		if (null == provider) {
			throw new IllegalArgumentException("Unsupported conversion: " + targetEncoding + " from "
					+ sourceStream.getFormat());
		}
		// The converter that first reported support for this conversion is the one that builds the
		// stream.
		return provider.getAudioInputStream(targetEncoding, sourceStream);
	}

	public IAudioInputStreamFramed getAudioInputStreamFramed(AudioFormat.Encoding targetEncoding,
			AudioInputStream sourceStream) {
		// No shortcut for an unchanged encoding here, and only BaseFormatConversionProvider
		// converters are considered, since only they give frames.
		final FormatConversionProvider provider = findConverter(targetEncoding,
				sourceStream.getFormat(), true);
		if (null != provider) {
			// The first target template the converter lists for the encoding is passed as it
			// stands, without filling NOT_SPECIFIED fields from the source.
			final AudioFormat[] formats = provider.getTargetFormats(targetEncoding, sourceStream.getFormat());
			if (formats.length > 0) {
				// The cast holds because findConverter with framed true returns only
				// BaseFormatConversionProvider instances.
				return ((BaseFormatConversionProvider) provider).getAudioInputStreamFramed(formats[0],
						sourceStream);
			}
		}
		throw new IllegalArgumentException("Unsupported framed conversion: " + targetEncoding + " from "
				+ sourceStream.getFormat());
	}

	public AudioFormat[] getTargetFormats(AudioFormat.Encoding targetEncoding, AudioFormat sourceFormat) {
		final Set formats = new LinkedHashSet();
		// When the encodings match, the source format is listed first, ahead of every converter's
		// templates; repeats are dropped as AudioFormat.equals sees them.
		if (sourceFormat.getEncoding().equals(targetEncoding)) {
			formats.add(sourceFormat);
		}
		for (Iterator it = converters().iterator(); it.hasNext();) {
			formats.addAll(Arrays.asList(((FormatConversionProvider) it.next()).getTargetFormats(
					targetEncoding, sourceFormat)));
		}
		return (AudioFormat[]) formats.toArray(new AudioFormat[formats.size()]);
	}

	public boolean isConversionSupported(AudioFormat targetFormat, AudioFormat sourceFormat) {
		// NOT_SPECIFIED fields of the target match anything. Example: a 44100 Hz 16-bit stereo
		// PCM_SIGNED source against the same target with a NOT_SPECIFIED sample rate matches, so
		// true is returned without a converter.
		if (sourceFormat.matches(targetFormat)) {
			return true;
		}
		return null != findConverter(targetFormat, sourceFormat, false);
	}

	public AudioInputStream getAudioInputStream(AudioFormat targetFormat, AudioInputStream sourceStream) {
		// A matching format returns the source stream itself.
		if (sourceStream.getFormat().matches(targetFormat)) {
			return sourceStream;
		}
		final FormatConversionProvider provider = findConverter(targetFormat, sourceStream.getFormat(),
				false);
		if (null == provider) {
			throw new IllegalArgumentException("Unsupported conversion: " + targetFormat + " from "
					+ sourceStream.getFormat());
		}
		return provider.getAudioInputStream(targetFormat, sourceStream);
	}

	public IAudioInputStreamFramed getAudioInputStreamFramed(AudioFormat targetFormat,
			AudioInputStream sourceStream) {
		// Unlike the unframed call there is no shortcut for a matching format: a framed stream
		// always comes from a converter.
		final FormatConversionProvider provider = findConverter(targetFormat, sourceStream.getFormat(),
				true);
		if (null == provider) {
			throw new IllegalArgumentException("Unsupported framed conversion: " + targetFormat + " from "
					+ sourceStream.getFormat());
		}
		return ((BaseFormatConversionProvider) provider).getAudioInputStreamFramed(targetFormat,
				sourceStream);
	}

	/**
	 * The first converter doing the conversion to an AudioFormat or an AudioFormat.Encoding;
	 * framed asks for one that gives frames.
	 */
	private FormatConversionProvider findConverter(Object target, AudioFormat sourceFormat,
			boolean framed) {
		// Providers are checked in list order and the first that accepts wins, so the order the
		// subclass gives decides which converter is used.
		for (Iterator it = converters().iterator(); it.hasNext();) {
			final FormatConversionProvider provider = (FormatConversionProvider) it.next();
			if (framed && !(provider instanceof BaseFormatConversionProvider)) {
				continue;
			}
			// The target's runtime type picks the isConversionSupported overload; callers pass
			// only an AudioFormat or an AudioFormat.Encoding, and anything else would fail the
			// cast.
			if (target instanceof AudioFormat
					? provider.isConversionSupported((AudioFormat) target, sourceFormat)
					: provider.isConversionSupported((AudioFormat.Encoding) target, sourceFormat)) {
				return provider;
			}
		}
		// Null means no converter; callers turn it into false or an IllegalArgumentException.
		return null;
	}

	// -----------------------------------
	// stream reading and writing
	// -----------------------------------

	/** One call of a file reader. */
	private interface ReaderCall {
		/**
		 * One method per reader call lets the single loop in read serve all six reading methods,
		 * each passing a lambda.
		 */
		Object call(AudioFileReader reader) throws UnsupportedAudioFileException, IOException;
	}

	/**
	 * Asks the preferred reader first, then each reader in turn, until one takes the data.
	 */
	private Object read(ReaderCall call, AudioFileReader preferred, Object source)
			throws UnsupportedAudioFileException, IOException {
		// A preferred reader is tried first; only UnsupportedAudioFileException moves on to the
		// next reader, while an IOException ends the search and propagates.
		if (null != preferred) {
			try {
				return call.call(preferred);
			} catch (UnsupportedAudioFileException e) {
				// another reader may take it
			}
		}
		for (Iterator it = providers(AudioFileReader.class).iterator(); it.hasNext();) {
			final AudioFileReader reader = (AudioFileReader) it.next();
			// Compared by reference, so the preferred reader is not asked twice.
			if (reader == preferred) {
				continue;
			}
			try {
				return call.call(reader);
			} catch (UnsupportedAudioFileException e) {
				// try the next reader
			}
		}
		// Reached only when every reader rejected the data; the source is used only for the
		// message.
		throw new UnsupportedAudioFileException("Audio data of unsupported format: " + source);
	}

	public AudioFileFormat getAudioFileFormat(final InputStream stream)
			throws UnsupportedAudioFileException, IOException {
		return (AudioFileFormat) read(r -> r.getAudioFileFormat(stream), null, stream);
	}

	public AudioFileFormat getAudioFileFormat(final URL url) throws UnsupportedAudioFileException,
			IOException {
		return (AudioFileFormat) read(r -> r.getAudioFileFormat(url), null, url);
	}

	public AudioFileFormat getAudioFileFormat(final File file) throws UnsupportedAudioFileException,
			IOException {
		// For a file the subclass may name a preferred reader from its file name; null leaves the
		// plain provider order.
		return (AudioFileFormat) read(r -> r.getAudioFileFormat(file), getAudioFileReader(file), file);
	}

	public AudioInputStream getAudioInputStream(final InputStream stream)
			throws UnsupportedAudioFileException, IOException {
		return (AudioInputStream) read(r -> r.getAudioInputStream(stream), null, stream);
	}

	public AudioInputStream getAudioInputStream(final URL url) throws UnsupportedAudioFileException,
			IOException {
		return (AudioInputStream) read(r -> r.getAudioInputStream(url), null, url);
	}

	public AudioInputStream getAudioInputStream(final File file) throws UnsupportedAudioFileException,
			IOException {
		return (AudioInputStream) read(r -> r.getAudioInputStream(file), getAudioFileReader(file), file);
	}

	private List writers() {
		return providers(AudioFileWriter.class);
	}

	public AudioFileFormat.Type[] getAudioFileTypes() {
		// Union of all writers' file types, in first-seen order without repeats.
		final Set types = new LinkedHashSet();
		for (Iterator it = writers().iterator(); it.hasNext();) {
			types.addAll(Arrays.asList(((AudioFileWriter) it.next()).getAudioFileTypes()));
		}
		return (AudioFileFormat.Type[]) types.toArray(new AudioFileFormat.Type[types.size()]);
	}

	/**
	 * True as soon as any writer supports the type, without looking at any stream.
	 */
	public boolean isFileTypeSupported(AudioFileFormat.Type fileType) {
		for (Iterator it = writers().iterator(); it.hasNext();) {
			if (((AudioFileWriter) it.next()).isFileTypeSupported(fileType)) {
				return true;
			}
		}
		return false;
	}

	public AudioFileFormat.Type[] getAudioFileTypes(AudioInputStream stream) {
		final Set types = new LinkedHashSet();
		for (Iterator it = writers().iterator(); it.hasNext();) {
			types.addAll(Arrays.asList(((AudioFileWriter) it.next()).getAudioFileTypes(stream)));
		}
		return (AudioFileFormat.Type[]) types.toArray(new AudioFileFormat.Type[types.size()]);
	}

	public boolean isFileTypeSupported(AudioFileFormat.Type fileType, AudioInputStream stream) {
		return null != findWriter(fileType, stream);
	}

	/**
	 * The first writer in provider order that accepts both the type and this stream;
	 * isFileTypeSupported and both write methods use it, so the writer tested is the writer used.
	 */
	private AudioFileWriter findWriter(AudioFileFormat.Type fileType, AudioInputStream stream) {
		for (Iterator it = writers().iterator(); it.hasNext();) {
			final AudioFileWriter writer = (AudioFileWriter) it.next();
			if (writer.isFileTypeSupported(fileType, stream)) {
				return writer;
			}
		}
		return null;
	}

	public int write(AudioInputStream stream, AudioFileFormat.Type fileType, OutputStream out)
			throws IOException {
		final AudioFileWriter writer = findWriter(fileType, stream);
		if (null == writer) {
			throw new IllegalArgumentException("could not write audio file: file type not supported: "
					+ fileType);
		}
		return writer.write(stream, fileType, out);
	}

	public int write(AudioInputStream stream, AudioFileFormat.Type fileType, File out)
			throws IOException {
		final AudioFileWriter writer = findWriter(fileType, stream);
		if (null == writer) {
			throw new IllegalArgumentException("could not write audio file: file type not supported: "
					+ fileType);
		}
		// Returns the byte count the chosen writer reports.
		return writer.write(stream, fileType, out);
	}
}
