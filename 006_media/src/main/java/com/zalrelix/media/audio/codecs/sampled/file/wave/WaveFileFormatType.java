package com.zalrelix.media.audio.codecs.sampled.file.wave;

/**
 * The names of WAVE files, for the reader registry.
 */
public final class WaveFileFormatType {

	private WaveFileFormatType() {
	}

	/** @return the pattern of the file names of the type, alternatives joined by '|' */
	public static String getValidExtensionPattern() {
		return "*\\.wav";
	}
}
