package com.zalrelix.media.audio.system;

import com.zalrelix.media.audio.codecs.sampled.convert.vorbis.VorbisFormatConversionProvider;
import com.zalrelix.media.audio.codecs.share.AudioLogger;
import com.zalrelix.media.audio.util.ExtensionFileFilter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.spi.AudioFileReader;
import javax.sound.sampled.spi.AudioFileWriter;
import javax.sound.sampled.spi.FormatConversionProvider;

/**
 * AudioSystem provider registry with the built-in file readers, file writers
 * and format converters. Other provider types are looked up through
 * {@link JDK13Services} via {@link ProviderReflection}.
 * <p>
 * Each set passed to the constructor enables provider groups by key; a null
 * set enables all groups.
 * <p>
 * Audio file reader keys:
 * <ul>
 * <li>vorbis – <code>com.zalrelix.media.audio.codecs.sampled.file.
 * jorbis.JorbisAudioFileReader</code></li>
 * <li>wave –
 * <code>com.zalrelix.media.audio.codecs.sampled.file.wave.WaveAudioFileReader</code>
 * </li>
 * <li>au –
 * <code>com.zalrelix.media.audio.codecs.sampled.file.au.AuAudioFileReader</code>
 * </li>
 * <li>aiff –
 * <code>com.zalrelix.media.audio.codecs.sampled.file.aiff.AiffAudioFileReader
 * </code></li>
 * <li>mpeg –
 * <code>com.zalrelix.media.audio.codecs.sampled.file.mpeg.MpegAudioFileReader
 * </code></li>
 * <li>smart –
 * <code>com.zalrelix.media.audio.codecs.sampled.file.smart.SmartAudioFileReader
 * </code></li>
 * </ul>
 * <p>
 * Format converter keys:
 * <ul>
 * <li>vorbis – <code>com.zalrelix.media.audio.codecs.sampled.convert.vorbis.
 * VorbisFormatConversionProvider</code></li>
 * <li>pcm –
 * <code>com.zalrelix.media.audio.codecs.sampled.convert.PCM2PCMConversionProvider,
 * com.zalrelix.media.audio.codecs.sampled.convert.SampleRateConversionProvider
 * </code></li>
 * <li>alaw –
 * <code>com.zalrelix.media.audio.codecs.sampled.convert.AlawFormatConversionProvider
 * </code></li>
 * <li>ulaw –
 * <code>com.zalrelix.media.audio.codecs.sampled.convert.UlawFormatConversionProvider
 * </code></li>
 * <li>mpeg –
 * <code>com.zalrelix.media.audio.codecs.sampled.convert.javalayer.MpegFormatConversionProvider</code>
 * </li>
 * <li>smart –
 * <code>com.zalrelix.media.audio.codecs.sampled.convert.smart.SmartFormatConversionProviderAmr
 * ../smart.SmartFormatConversionProviderAac</code></li>
 * </ul>
 * <p>
 * Audio file writer keys:
 * <ul>
 * <li>vorbis –
 * <code>com.zalrelix.media.audio.codecs.sampled.file.vorbis.VorbisAudioFileWriter
 * </code></li>
 * <li>mpeg –
 * <code>com.zalrelix.media.audio.codecs.sampled.file.mpeg.MpegAudioFileWriter
 * </code></li>
 * <li>wave –
 * <code>com.zalrelix.media.audio.codecs.sampled.file.wave.WaveAudioFileWriter
 * </code></li>
 * <li>au –
 * <code>com.zalrelix.media.audio.codecs.sampled.file.au.AuAudioFileWriter
 * </code></li>
 * <li>aiff –
 * <code>com.zalrelix.media.audio.codecs.sampled.file.aiff.AiffAudioFileWriter
 * </code></li>
 * </ul>
 */
class AudioProviderRegistry extends AudioProviderBase {

	// File Reader

	/** The file readers, keyed by their extension filter. */
	private Map readers = null;

	// Providers (as list)

	/** The list of available file readers. */
	private List fileReaders = null;
	/** The list of available file writers. */
	private List fileWriters = null;
	/** The list of available format converters. */
	private List formatConverters = null;

	private static final boolean traceEnabled = false;

	/** Cached pattern of the file extensions that can be read. */
	private final String patternExtensionRead;

	private final Set enabledReaderTypes;
	private final Set enabledConverterTypes;
	private final Set enabledWriterTypes;

	AudioProviderRegistry(Set enabledReaderTypes, Set enabledConverterTypes, Set enabledWriterTypes) {
		super();
		this.enabledReaderTypes = enabledReaderTypes;
		this.enabledConverterTypes = enabledConverterTypes;
		this.enabledWriterTypes = enabledWriterTypes;
		// Must run before any lookup of a provider type this class doesn't build itself, since
		// those lookups use the methods it caches; later calls return at once.
		ProviderReflection.initMethods();
		initFileReaders();
		initFileWriters();
		initFormatConverters();
		// Runs after initFileReaders so that readers is filled. The pattern order follows
		// registration order, because readers is a LinkedHashMap.
		patternExtensionRead = joinPatterns(readers.keySet());

		// Use a constant Vorbis serial number
		VorbisFormatConversionProvider.setConstantSerialNo(new Integer(130297576));
	}

	/**
	 * The null checks make a second call a no-op. A reader whose classes fail to load is logged
	 * and left out, so an enabled key can still add nothing.
	 */
	private synchronized void initFileReaders() {
		if (null == readers) {
			// add the built-in file readers
			readers = new LinkedHashMap(6);
			final String PACKAGEBASE = "com.zalrelix.media.audio.codecs.sampled.file.";

			if (isEnabled(enabledReaderTypes, "vorbis")) {
				registerReaderClass(PACKAGEBASE + "jorbis.VorbisFileFormatType", PACKAGEBASE
						+ "jorbis.JorbisAudioFileReader");
			}
			if (isEnabled(enabledReaderTypes, "wave")) {
				registerReaderClass(PACKAGEBASE + "wave.WaveFileFormatType", PACKAGEBASE
						+ "wave.WaveAudioFileReader");
			}
			if (isEnabled(enabledReaderTypes, "au")) {
				registerReaderClass(PACKAGEBASE + "au.AuFileFormatType", PACKAGEBASE
						+ "au.AuAudioFileReader");
			}
			if (isEnabled(enabledReaderTypes, "aiff")) {
				registerReaderClass(PACKAGEBASE + "aiff.AiffFileFormatType", PACKAGEBASE
						+ "aiff.AiffAudioFileReader");
			}
			if (isEnabled(enabledReaderTypes, "mpeg")) {
				registerReaderClass(PACKAGEBASE + "mpeg.MpegFileFormatType", PACKAGEBASE
						+ "mpeg.MpegAudioFileReader");
			}
			// The smart reader is registered only when its own isSmartSupported() returns true.
			if (isEnabled(enabledReaderTypes, "smart")) {
				registerSmartReader(PACKAGEBASE + "smart.SmartFileFormatType", PACKAGEBASE
						+ "smart.SmartAudioFileReader");
			}
		}
		// fileReaders is filled in the order of the map's keys, so provider order matches the
		// search order of getAudioFileReader.
		if (null == fileReaders) {
			fileReaders = new LinkedList();
			fileReaders.addAll(readers.values());
		}
	}

	/**
	 * Map.put replaces any reader already stored under an equal filter.
	 */
	private void registerReader(String typeFileExtPattern, AudioFileReader ft) {
		readers.put(new ExtensionFileFilter(typeFileExtPattern), ft);
	}

	/**
	 * Writers are kept in the order of these checks. A class that fails to load is logged and
	 * skipped, so the list may be empty but is not null after construction.
	 */
	private synchronized void initFileWriters() {
		if (null == fileWriters) {
			fileWriters = new LinkedList();
			if (isEnabled(enabledWriterTypes, "vorbis")) {
				addProviderInstance("com.zalrelix.media.audio.codecs.sampled.file.vorbis.VorbisAudioFileWriter",
						fileWriters);
			}
			if (isEnabled(enabledWriterTypes, "mpeg")) {
				addProviderInstance("com.zalrelix.media.audio.codecs.sampled.file.mpeg.MpegAudioFileWriter",
						fileWriters);
			}
			if (isEnabled(enabledWriterTypes, "wave")) {
				addProviderInstance("com.zalrelix.media.audio.codecs.sampled.file.wave.WaveAudioFileWriter",
						fileWriters);
			}
			if (isEnabled(enabledWriterTypes, "au")) {
				addProviderInstance("com.zalrelix.media.audio.codecs.sampled.file.au.AuAudioFileWriter",
						fileWriters);
			}
			if (isEnabled(enabledWriterTypes, "aiff")) {
				addProviderInstance("com.zalrelix.media.audio.codecs.sampled.file.aiff.AiffAudioFileWriter",
						fileWriters);
			}
		}
	}

	/**
	 * List order follows these checks: vorbis, mpeg, smart, pcm, alaw, ulaw. The smart and pcm
	 * keys each add two providers.
	 */
	private synchronized void initFormatConverters() {
		if (null == formatConverters) {
			formatConverters = new LinkedList();
			if (isEnabled(enabledConverterTypes, "vorbis")) {
				addProviderInstance(
						"com.zalrelix.media.audio.codecs.sampled.convert.vorbis.VorbisFormatConversionProvider",
						formatConverters);
			}
			if (isEnabled(enabledConverterTypes, "mpeg")) {
				addProviderInstance(
						"com.zalrelix.media.audio.codecs.sampled.convert.javalayer.MpegFormatConversionProvider",
						formatConverters);
			}
			if (isEnabled(enabledConverterTypes, "smart")) {
				addProviderInstance(
						"com.zalrelix.media.audio.codecs.sampled.convert.smart.SmartFormatConversionProviderAmr",
						formatConverters);
				addProviderInstance(
						"com.zalrelix.media.audio.codecs.sampled.convert.smart.SmartFormatConversionProviderAac",
						formatConverters);
			}
			if (isEnabled(enabledConverterTypes, "pcm")) {
				addProviderInstance(
						"com.zalrelix.media.audio.codecs.sampled.convert.PCM2PCMConversionProvider", formatConverters);
				addProviderInstance(
						"com.zalrelix.media.audio.codecs.sampled.convert.SampleRateConversionProvider",
						formatConverters);
			}
			if (isEnabled(enabledConverterTypes, "alaw")) {
				addProviderInstance(
						"com.zalrelix.media.audio.codecs.sampled.convert.AlawFormatConversionProvider", formatConverters);
			}
			if (isEnabled(enabledConverterTypes, "ulaw")) {
				addProviderInstance(
						"com.zalrelix.media.audio.codecs.sampled.convert.UlawFormatConversionProvider", formatConverters);
			}
		}
	}

	/**
	 * Delivers a list of all providers corresponding to the type.
	 * @param providerClass The provider type to lookup the provider instances.
	 */
	@Override
	protected synchronized List getProviders(Class providerClass) {
		// Callers get the internal lists themselves, not copies.
		if (providerClass.equals(AudioFileReader.class)) {
			return fileReaders;
		}
		if (providerClass.equals(AudioFileWriter.class)) {
			return fileWriters;
		}
		if (providerClass.equals(FormatConversionProvider.class)) {
			return formatConverters;
		}
		// Any other provider type goes to JDK13Services. The result is null if no matching method
		// was found or the call failed.
		return ProviderReflection.getProviders(providerClass);
	}

	@Override
	protected synchronized String getDefaultProviderClassName(Class providerClass) {
		return ProviderReflection.getDefaultProviderClassName(providerClass);
	}

	@Override
	protected synchronized String getDefaultInstanceName(Class providerClass) {
		return ProviderReflection.getDefaultInstanceName(providerClass);
	}

	/**
	 * Get a suitable file reader for a given file.
	 * @param f File to find reader for.
	 * @return null if no reader accepts the file
	 */
	@Override
	protected AudioFileReader getAudioFileReader(File f) {
		// The first filter that accepts the file wins, in registration order, so an earlier reader
		// takes precedence over a later one for the same file.
		for (Iterator it = readers.keySet().iterator(); it.hasNext();) {
			final ExtensionFileFilter fe = (ExtensionFileFilter) it.next();
			if (fe.accept(f)) {
				return (AudioFileReader) readers.get(fe);
			}
		}
		return null;
	}

	public String getPatternExtensionRead() {
		return patternExtensionRead;
	}

	/**
	 * Concatenate the patterns by a '|' char with no spaces.
	 * @param c the extension filters
	 * @return String
	 */
	private static String joinPatterns(Set c) {
		// Three filters give "p1|p2|p3", with no separator after the last; an empty set gives an
		// empty pattern.
		final StringBuilder sb = new StringBuilder();
		for (Iterator it = c.iterator(); it.hasNext();) {
			final ExtensionFileFilter fe = (ExtensionFileFilter) it.next();
			sb.append(fe.getExtensionPattern());
			if (it.hasNext()) {
				sb.append('|');
			}
		}
		return sb.toString();
	}

	/**
	 * Any reflection failure is logged and swallowed, so a missing smart codec only leaves that
	 * reader unregistered.
	 */
	private void registerSmartReader(String EXT_CLASS, String name) {
		try {
			// the reader class itself tells whether it is supported
			final Class readerClass = Class.forName(name);
			if (null != readerClass) {
				final Method m = readerClass.getMethod("isSmartSupported", new Class[]{});
				// isSmartSupported is a public no-argument method, and its result is read as a
				// Boolean.
				final Boolean e = (Boolean) m.invoke(readerClass, new Object[]{});
				if (e.booleanValue()) {
					registerReaderClass(EXT_CLASS, name);
				}
			}
		}
		catch (final ClassNotFoundException ignore) {
			AudioLogger.traceErr("AudioSystem", ignore);
		}
		catch (final NoSuchMethodException ignore) {
			AudioLogger.traceErr("AudioSystem", ignore);
		}
		catch (final InvocationTargetException ignore) {
			AudioLogger.traceErr("AudioSystem", ignore);
		}
		catch (final IllegalAccessException ignore) {
			AudioLogger.traceErr("AudioSystem", ignore);
		}
	}

	/**
	 * A null set enables every key; an empty set enables none.
	 */
	private boolean isEnabled(Set supportedTypes, String type) {
		return supportedTypes == null || supportedTypes.contains(type);
	}

	private void registerReaderClass(String EXT_CLASS, String name) {
		try {
			final Class ftClass = Class.forName(EXT_CLASS);
			if (null == ftClass) {
				return;
			}
			final Class readerClass = Class.forName(name);
			if (null == readerClass) {
				return;
			}
			// The file type class supplies the extension pattern used as the map key. The reader
			// is created through its public no-argument constructor.
			registerReader((String) ftClass.getMethod("getValidExtensionPattern").invoke(ftClass),
					(AudioFileReader) readerClass.newInstance());
		}
		catch (final ClassNotFoundException ignore) {
			AudioLogger.traceErr("AudioSystem", ignore);
		}
		catch (final NoSuchMethodException ignore) {
			AudioLogger.traceErr("AudioSystem", ignore);
		}
		catch (final IllegalAccessException ignore) {
			AudioLogger.traceErr("AudioSystem", ignore);
		}
		catch (final InstantiationException ignore) {
			AudioLogger.traceErr("AudioSystem", ignore);
		}
		catch (final InvocationTargetException ignore) {
			AudioLogger.traceErr("AudioSystem", ignore);
		}
	}

	/**
	 * Instantiates through the public no-argument constructor. Load or construction failures are
	 * logged and the provider is left out of the list.
	 */
	private void addProviderInstance(String className, List aList) {
		try {
			Class providerClass = null;
			providerClass = Class.forName(className);
			if (null == providerClass) {
				return;
			}
			aList.add(providerClass.newInstance());
		}
		catch (final ClassNotFoundException ignore) {
			AudioLogger.traceErr("AudioSystem", ignore);
		}
		catch (final IllegalAccessException ignore) {
			AudioLogger.traceErr("AudioSystem", ignore);
		}
		catch (final InstantiationException ignore) {
			AudioLogger.traceErr("AudioSystem", ignore);
		}
	}

}
