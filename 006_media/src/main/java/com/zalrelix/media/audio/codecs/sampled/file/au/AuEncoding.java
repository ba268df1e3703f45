/*
 * Aliases the standard Java Sound encoding objects under AU names, so they compare equal with
 * them.
 */
package com.zalrelix.media.audio.codecs.sampled.file.au;

import javax.sound.sampled.AudioFormat;

/**
 * The sample encodings an AU file header names.
 */
public final class AuEncoding {
	public static final AudioFormat.Encoding AU_ULAW = AudioFormat.Encoding.ULAW;
	public static final AudioFormat.Encoding AU_ALAW = AudioFormat.Encoding.ALAW;
	public static final AudioFormat.Encoding AU_PCM_SIGNED = AudioFormat.Encoding.PCM_SIGNED;

	/**
	 * No instances; only the constants are used.
	 */
	private AuEncoding() {
	}
}
