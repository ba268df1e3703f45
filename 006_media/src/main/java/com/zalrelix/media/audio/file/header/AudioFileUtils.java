package com.zalrelix.media.audio.file.header;

import com.zalrelix.media.audio.file.IAudioData;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

/**
 * Header helpers; seek tables map microsecond positions to byte offsets.
 */
public abstract class AudioFileUtils {
	/**
	 * Seek table granularity in microseconds, which is 0.1 s per step.
	 */
	protected static final long TIME_UNIT = 100L * 1000L;
	protected static final int MILLIS_PER_SECOND = 1000;

	/**
	 * Always returns 0 and never reads raf.
	 */
	public static long getDataStart(final RandomAccessFile raf) {
		return 0L;
	}

	/**
	 * Upper, nominal and lower all get the same value, e.g. 16 bits at 44100 Hz gives 705600.
	 */
	public static void putBitrateProperties(final Map map, final AudioFormat format) {
		// * The bit rate is nominal_bit_rate, with lower_bit_rate and upper_bit_rate attained in cases where the encoder
		// has the flexibility to adapt to more than one bit rate.
		int insize = format.getSampleSizeInBits();
		float sampleRate = format.getSampleRate();
		Long valueBitrate = new Long((long) (insize * sampleRate));
		map.put(IAudioData.AUDIO_FILE_BITRATE_UPPER, valueBitrate);
		map.put(IAudioData.AUDIO_FILE_BITRATE_NOMINAL, valueBitrate);
		map.put(IAudioData.AUDIO_FILE_BITRATE_LOWER, valueBitrate);
	}

	/**
	 * Reads a big-endian 80-bit extended float. The mantissa's top bit is the integer bit, so the
	 * exponent is unbiased by 16383 and then shifted by 31 and 63 for the two halves, e.g.
	 * exponent 16383 with high mantissa 0x80000000 gives 1.0.
	 */
	protected static double readExtendedDouble(RandomAccessFile raf) throws IOException {

		double d = 0.0D;
		int exponent = 0;
		long hiMantissa = 0L;
		long loMantissa = 0L;
		double f = 3.4028234663852886E38;

		// read expi (2 bytes)
		exponent = raf.readUnsignedShort();

		// read highMantissa (4 bytes) as unsigned
		hiMantissa = (((long) raf.readUnsignedShort()) << 16) | raf.readUnsignedShort();

		// read lowMantissa (4 bytes) as unsigned
		loMantissa = (((long) raf.readUnsignedShort()) << 16) | raf.readUnsignedShort();

		if (exponent == 0 && hiMantissa == 0 && loMantissa == 0) {
			d = 0;
		} else {
			if (exponent == 0x7FFF) {
				d = f; // infinity or NaN is mapped to the largest float value
			} else {
				exponent -= 16383;
				exponent -= 31;
				d = hiMantissa * Math.pow(2, exponent);
				exponent -= 32;
				d += loMantissa * Math.pow(2, exponent);

			}
		}
		return d;
	}

	protected static int readLittleEndianInt(RandomAccessFile file) throws IOException {

		int byte1 = file.read();
		int byte2 = file.read();
		int byte3 = file.read();
		int byte4 = file.read();

		// read returns -1 at end of file, so the OR is negative if any byte is missing.
		if ((byte1 | byte2 | byte3 | byte4) < 0) {
			throw new EOFException();
		} else {
			return (byte4 << 24) + (byte3 << 16) + (byte2 << 8) + (byte1 << 0);
		}
	}

	protected static short readLittleEndianShort(RandomAccessFile file) throws IOException {

		int byte1 = file.read();
		int byte2 = file.read();

		if ((byte1 | byte2) < 0) {
			throw new EOFException();
		} else {
			return (short) ((byte2 << 8) + (byte1 << 0));
		}
	}

	protected static int getBytesPerFrame(int sampleSizeInBits, int channels) {

		// Rounds each sample up to whole bytes, e.g. 12 bits stereo gives 2 * 2 = 4.
		return ((sampleSizeInBits + 7) / 8) * channels;
	}

	/**
	 * duration is in microseconds. For 2 s of 16-bit stereo at 44100 Hz, 352800 bytes give 20
	 * steps of 17640 bytes, each 100000 us apart.
	 */
	protected static Map buildSeekTable(long ssnd_length, long ssnd_start_off, long duration, AudioFormat format) {
		Map seektable = new HashMap();
		int inputSampleSize = (format.getSampleSizeInBits() / 8) * format.getChannels();
		long bytesPerSecond = ((long) format.getChannels() * format.getSampleSizeInBits() * ((int) format.getSampleRate()) / 8);
		long stepSizeInBytes = ssnd_length;
		long steps = duration / TIME_UNIT;
		if (steps <= 1) {
			// only add an entry for the beginning of the file
			seektable.put(new Long(0), new Long(ssnd_start_off));
		} else {
			// we use max. 1000 steps
			if (steps > 1000)
				stepSizeInBytes /= 1000;
			else
				stepSizeInBytes /= steps;
			// make it a multiple of the frame size
			if (stepSizeInBytes > inputSampleSize) {
				long x = stepSizeInBytes % inputSampleSize;
				if (x > 0)
					stepSizeInBytes -= x;
			} else {
				stepSizeInBytes = inputSampleSize;
			}
			// compute the step size in microseconds
			long microsec_step = (1000000L * stepSizeInBytes) / bytesPerSecond;
			// now build the table
			long offset_end = ssnd_start_off + ssnd_length;
			long microsec_pos = 0;

			// Stepping by whole frames keeps every offset on a frame boundary.
			for (long offset = ssnd_start_off; offset < offset_end; offset += stepSizeInBytes) {
				seektable.put((new Long(microsec_pos)), new Long(offset));
				microsec_pos += microsec_step;
			}
		}
		return seektable;
	}
}
