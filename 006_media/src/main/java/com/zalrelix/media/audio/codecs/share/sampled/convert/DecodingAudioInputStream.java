package com.zalrelix.media.audio.codecs.share.sampled.convert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * An audio stream whose data a subclass decodes on demand: each {@link #execute()} writes the next
 * piece to the output buffer, or marks its end, and reads are served from that buffer.
 */
public abstract class DecodingAudioInputStream extends AudioInputStream {

	private final OutputBuffer outputBuffer = new OutputBuffer();

	/**
	 * @param length the length in frames, or NOT_SPECIFIED (-1) if unknown
	 */
	public DecodingAudioInputStream(AudioFormat format, long length) {
		super(new ByteArrayInputStream(new byte[0]), format, length);
	}

	/** Decodes the next piece into {@link #getOutputBuffer()}, or marks the end of the stream. */
	public abstract void execute();

	protected OutputBuffer getOutputBuffer() {
		return outputBuffer;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		while (outputBuffer.remaining() == 0 && !outputBuffer.isEndOfStream()) {
			execute();
		}
		return outputBuffer.readBytes(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		final byte[] skipped = new byte[(int) Math.min(Math.max(n, 0), 4096)];
		long total = 0;
		while (total < n) {
			final int r = read(skipped, 0, (int) Math.min(skipped.length, n - total));
			if (r < 0) {
				break;
			}
			total += r;
		}
		return total;
	}

	@Override
	public int available() throws IOException {
		return outputBuffer.remaining();
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * The decoded bytes not read yet; a decoder appends at its end, reads take from its start.
	 */
	public static final class OutputBuffer extends ByteArrayOutputStream {
		private int position = 0;
		private boolean endOfStream = false;

		public synchronized void setEndOfStream() {
			endOfStream = true;
		}

		public synchronized boolean isEndOfStream() {
			return endOfStream;
		}

		synchronized int remaining() {
			return count - position;
		}

		/** @return the bytes copied, -1 once the buffer is drained and the end is marked */
		synchronized int readBytes(byte[] dest, int offset, int length) {
			if (remaining() == 0) {
				return endOfStream ? -1 : 0;
			}
			final int n = Math.min(length, remaining());
			System.arraycopy(buf, position, dest, offset, n);
			position += n;
			if (remaining() == 0) {
				reset();
			}
			return n;
		}

		@Override
		public synchronized void reset() {
			super.reset();
			position = 0;
		}
	}
}
