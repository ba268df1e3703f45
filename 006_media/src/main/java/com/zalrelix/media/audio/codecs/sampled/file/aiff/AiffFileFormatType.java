package com.zalrelix.media.audio.codecs.sampled.file.aiff;

/**
 * The names of AIFF files, for the reader registry.
 */
public final class AiffFileFormatType {

	private AiffFileFormatType() {
	}

	/** @return the pattern of the file names of the type, alternatives joined by '|' */
	public static String getValidExtensionPattern() {
		return "*\\.aif|*\\.aiff|*\\.aifc";
	}
}
