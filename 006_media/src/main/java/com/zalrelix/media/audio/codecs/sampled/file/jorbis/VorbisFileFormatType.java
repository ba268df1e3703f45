package com.zalrelix.media.audio.codecs.sampled.file.jorbis;

/**
 * The names of Ogg Vorbis files, for the reader registry.
 */
public final class VorbisFileFormatType {

	private VorbisFileFormatType() {
	}

	/** @return the pattern of the file names of the type, alternatives joined by '|' */
	public static String getValidExtensionPattern() {
		return "*\\.ogg";
	}
}
