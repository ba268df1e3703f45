package com.zalrelix.media.audio.codecs.share.sampled;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Comparison of audio formats where NOT_SPECIFIED matches any value, and the bit rate they carry.
 */
public final class AudioFormats {

	/** The AudioFormat property holding the bit rate in bits per second. */
	public static final String BITRATE_KEY = "bitrate";

	private AudioFormats() {
	}

	/**
	 * True if the encodings are equal and each other field is equal or NOT_SPECIFIED in either
	 * format. The byte order counts only for samples of more than 8 bits.
	 */
	public static boolean matches(AudioFormat format1, AudioFormat format2) {
		return format1.getEncoding().equals(format2.getEncoding())
				&& matches(format1.getChannels(), format2.getChannels())
				&& matches(format1.getSampleSizeInBits(), format2.getSampleSizeInBits())
				&& matches(format1.getFrameSize(), format2.getFrameSize())
				&& matches(format1.getSampleRate(), format2.getSampleRate())
				&& matches(format1.getFrameRate(), format2.getFrameRate())
				&& (format1.getSampleSizeInBits() <= 8 || format2.getSampleSizeInBits() <= 8
						|| format1.isBigEndian() == format2.isBigEndian());
	}

	private static boolean matches(int i1, int i2) {
		return i1 == AudioSystem.NOT_SPECIFIED || i2 == AudioSystem.NOT_SPECIFIED || i1 == i2;
	}

	private static boolean matches(float f1, float f2) {
		return f1 == AudioSystem.NOT_SPECIFIED || f2 == AudioSystem.NOT_SPECIFIED
				|| Math.abs(f1 - f2) < 1.0E-9;
	}

	/**
	 * @return the "bitrate" property of the format, or defaultBitrate if it has none
	 */
	public static int getBitrate(AudioFormat format, int defaultBitrate) {
		final Object bitrate = format.getProperty(BITRATE_KEY);
		return bitrate instanceof Number ? ((Number) bitrate).intValue() : defaultBitrate;
	}
}
