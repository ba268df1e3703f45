package com.zalrelix.media.audio.file;

/**
 * Keys of the audio file properties that the header parsers fill in.
 */
public interface IAudioData {
	/** The highest bit rate in bits per second, a Long. */
	public static final String AUDIO_FILE_BITRATE_UPPER = "audio.file.bitrate.upper";
	/** The nominal bit rate in bits per second, a Long. */
	public static final String AUDIO_FILE_BITRATE_NOMINAL = "audio.file.bitrate.nominal";
	/** The lowest bit rate in bits per second, a Long. */
	public static final String AUDIO_FILE_BITRATE_LOWER = "audio.file.bitrate.lower";
	/** Whether the file can be played while it is still loading, a Long (0 for no). */
	public static final String AUDIO_FILE_STREAMABLE = "audio.file.streamable";
}
