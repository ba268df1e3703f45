package com.zalrelix.media.audio.codecs.share;

import com.zalrelix.commonutil.dev.LoggerEx;

/**
 * Logger of the audio library, named "Audio": its settings come from "audio_dev.properties"
 * through {@link LoggerEx}. The first argument of each trace method is one of the locations
 * below.
 */
public final class AudioLogger {

	private static final String[] LOCATIONS = { "AudioSystem", "External", "General", "Mpeg",
			"Native", "Parse", "Smart", "Util", "Vorbis" };

	private static final LoggerEx LOGGER = new LoggerEx("Audio", LOCATIONS);

	/** Traces the audio format converters. */
	public static final boolean TraceAudioConverter = getTag("TraceAudioConverter", false);

	private AudioLogger() {
	}

	public static boolean getTag(String key, boolean defValue) {
		return LOGGER.getTag(key, defValue);
	}

	public static void traceInfo(String location, String message) {
		LOGGER.traceInfo(location, message);
	}

	public static void traceWarn(String location, String message) {
		LOGGER.traceWarn(location, message);
	}

	public static void traceWarn(String location, String message, boolean stack) {
		LOGGER.traceWarn(location, message, stack);
	}

	public static void traceWarn(String location, Throwable t) {
		LOGGER.traceWarn(location, t);
	}

	public static void traceErr(String location, String message) {
		LOGGER.traceErr(location, message);
	}

	public static void traceErr(String location, String message, boolean stack) {
		LOGGER.traceErr(location, message, stack);
	}

	public static void traceErr(String location, String message, Throwable t) {
		LOGGER.traceErr(location, message, t);
	}

	public static void traceErr(String location, Throwable t) {
		LOGGER.traceErr(location, t);
	}
}
