package com.zalrelix.media.audio.codecs.sampled.file.smart;

import com.zalrelix.media.audio.codecs.share.sampled.Encodings;

import javax.sound.sampled.AudioFormat;

/**
 * The encodings of the files the smart codec reads.
 */
public final class SmartEncoding {
	public static final AudioFormat.Encoding AAC = Encodings.getEncoding("AAC");
	public static final AudioFormat.Encoding ADTS_AAC = Encodings.getEncoding("ADTS_AAC");
	public static final AudioFormat.Encoding WMA = Encodings.getEncoding("WMA");

	private SmartEncoding() {
	}

	/** True for AAC in an MP4 container or in ADTS frames. */
	public static boolean isAAC(AudioFormat.Encoding encoding) {
		return AAC.equals(encoding) || ADTS_AAC.equals(encoding);
	}

	public static boolean isWMA(AudioFormat.Encoding encoding) {
		return WMA.equals(encoding);
	}
}
