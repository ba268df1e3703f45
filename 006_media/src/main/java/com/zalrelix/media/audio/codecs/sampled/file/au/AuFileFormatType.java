package com.zalrelix.media.audio.codecs.sampled.file.au;

/**
 * The names of AU files, for the reader registry.
 */
public final class AuFileFormatType {

	private AuFileFormatType() {
	}

	/** @return the pattern of the file names of the type, alternatives joined by '|' */
	public static String getValidExtensionPattern() {
		return "*\\.au|*\\.snd";
	}
}
