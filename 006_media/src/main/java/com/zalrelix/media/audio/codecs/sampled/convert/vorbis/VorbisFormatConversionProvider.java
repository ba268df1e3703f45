package com.zalrelix.media.audio.codecs.sampled.convert.vorbis;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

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

	@Override
	public AudioInputStream getAudioInputStream(AudioFormat.Encoding targetEncoding, AudioInputStream sourceStream) {
		return readWhole(super.getAudioInputStream(targetEncoding, sourceStream));
	}

	@Override
	public AudioInputStream getAudioInputStream(AudioFormat targetFormat, AudioInputStream sourceStream) {
		return readWhole(super.getAudioInputStream(targetFormat, sourceStream));
	}

	/**
	 * The served decoder's read gives 0 bytes while it decodes the next packet; readers such as the
	 * WAV writer take that as the end, so a read here waits for data or the real end.
	 */
	private static AudioInputStream readWhole(final AudioInputStream decoded) {
		return new AudioInputStream(new FilterInputStream(decoded) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n;
				do {
					n = super.read(b, off, len);
				} while (n == 0 && len > 0);
				return n;
			}
		}, decoded.getFormat(), decoded.getFrameLength());
	}
}
