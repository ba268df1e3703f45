package com.zalrelix.media.audio.codecs.sampled.file.mpeg;

/**
 * The names of MPEG audio files, for the reader registry.
 */
public final class MpegFileFormatType {

	private MpegFileFormatType() {
	}

	/** @return the pattern of the file names of the type, alternatives joined by '|' */
	public static String getValidExtensionPattern() {
		return "*\\.mp3|*\\.mp2";
	}
}
