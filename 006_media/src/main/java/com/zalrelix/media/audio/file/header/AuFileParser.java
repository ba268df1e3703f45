package com.zalrelix.media.audio.file.header;

import com.zalrelix.media.audio.codecs.sampled.file.au.AuEncoding;
import com.zalrelix.media.audio.codecs.share.AudioLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class AuFileParser extends AudioFileUtils {

	/**
	 * Returns the seek table, or null when the header is unreadable or unsupported.
	 */
	public static Map parse(RandomAccessFile raf) {
		try {
			if (raf.readInt() != 779316836 /* .snd */)
				throw new UnsupportedAudioFileException("not an AU file: wrong header magic");
			// AU file format
			// int data_start : absolute offset to the sample start
			// int data_size : length of sample block in bytes
			// int encoding : encoding format
			// int sampling_rate : sampling rate
			// int channels : number of interleaved channels
			// char[] info : ASCII text information
			// ---
			// read: data_start
			int ssnd_start_off = raf.readInt();
			// The six header ints take 24 bytes, so sample data cannot start earlier.
			if (ssnd_start_off < 24)
				throw new UnsupportedAudioFileException("not an AU file: data offset must be 24 or greater");
			int dataLength = raf.readInt();
			if (dataLength < 0)
				throw new UnsupportedAudioFileException("not an AU file: data length must be positive or 0");
			int encoding = raf.readInt();
			AudioFormat.Encoding encodingFormat;
			int sampleSizeInBits;
			switch (encoding) {
			case 1:
				sampleSizeInBits = 8;
				encodingFormat = AuEncoding.AU_ULAW;
				break;
			case 27:
				sampleSizeInBits = 8;
				encodingFormat = AuEncoding.AU_ALAW;
				break;
			case 2:
				sampleSizeInBits = 8;
				encodingFormat = AuEncoding.AU_PCM_SIGNED;
				break;
			case 3:
				sampleSizeInBits = 16;
				encodingFormat = AuEncoding.AU_PCM_SIGNED;
				break;
			case 4:
				sampleSizeInBits = 24;
				encodingFormat = AuEncoding.AU_PCM_SIGNED;
				break;
			case 5:
				sampleSizeInBits = 32;
				encodingFormat = AuEncoding.AU_PCM_SIGNED;
				break;
			default:
				throw new UnsupportedAudioFileException("unsupported AU file: unknown encoding " + encoding);
			}
			int sampleRate = raf.readInt();
			if (sampleRate <= 0)
				throw new UnsupportedAudioFileException("corrupt AU file: sample rate must be positive");
			int channels = raf.readInt();
			if (channels <= 0)
				throw new UnsupportedAudioFileException("corrupt AU file: number of channels must be positive");
			// Keeps channels * bits * rate within int range, which the int arithmetic in
			// computeDuration relies on.
			if ((long) channels * sampleSizeInBits * sampleRate > Integer.MAX_VALUE)
				throw new UnsupportedAudioFileException("corrupt AU file: data rate out of range");
			// now we know how many bytes to skip (24 header bytes were read already)
			raf.skipBytes(ssnd_start_off - 24);
			// AU samples are big-endian, and one frame holds one sample per channel.
			AudioFormat format = new AudioFormat(encodingFormat, sampleRate, sampleSizeInBits, channels,
					getBytesPerFrame(sampleSizeInBits, channels), sampleRate, true);

			// The file must hold the whole declared data block. A truncated file is reported
			// as unsupported below.
			if (raf.length() < (long) ssnd_start_off + dataLength)
				throw new UnsupportedAudioFileException("corrupt AU file: data block extends past end of file");
			double computeDuration = computeDuration(dataLength, format);
			// For 8000 Hz mono, 8-bit, 16000 data bytes give 2.0 s, passed on as 2000000 us.
			return buildSeekTable(dataLength, ssnd_start_off, (long) (computeDuration * 1000000L), format);
		} catch (IOException e) {
			AudioLogger.traceErr("Parse", e);
		} catch (UnsupportedAudioFileException e) {
			AudioLogger.traceErr("Parse", e);
		}
		return null;
	}

	private static double computeDuration(long authfileDataLength, AudioFormat format) {

		int sample_rate = (int) format.getSampleRate();
		return (double) (authfileDataLength) / (format.getChannels() * format.getSampleSizeInBits() * sample_rate / 8);
	}

}
