package com.zalrelix.media.audio.codecs.sampled.convert.vorbis;

/**
 * Decodes Ogg Vorbis to PCM, handing on to the converter of vorbisspi.
 */
public final class VorbisFormatConversionProvider extends
		javazoom.spi.vorbis.sampled.convert.VorbisFormatConversionProvider {

	/** The serial number for the Ogg streams of Vorbis encoding, null for a random one. */
	private static Integer constantSerialNo;

	/**
	 * Sets the serial number of the Ogg streams that Vorbis encoding writes. The served converter
	 * only decodes, so it is kept for an encoder.
	 */
	public static synchronized void setConstantSerialNo(Integer serialNo) {
		constantSerialNo = serialNo;
	}
}
