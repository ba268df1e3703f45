/*
 * Drives a spectrum analyzer with a stub audio line whose played position the test moves by hand.
 * It checks that 16-bit little-endian stereo bytes written to the analyzer reach a processor as
 * signed samples divided by 32768. The processor puts non-silent samples on a blocking queue so
 * the test thread can wait for them; the timeout ends the test if they never come.
 */
package com.zalrelix.media.audio.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class MediaSpectrumAnalyzerTest {

	/** 16-bit little-endian stereo frames: only the high byte of a sample carries its sign. */
	@Test(timeout = 10000)
	public void playedFramesReachTheProcessorsAsSignedSamples() throws Exception {
		final AtomicLong played = new AtomicLong();
		// The stub reports a 64-byte buffer, 4-byte frames of 16-bit samples, and a frame position
		// read from played.
		IAudioDataLine line = new IAudioDataLine() {
			public int getBufferSize() {
				return 64;
			}

			public long getLongFramePosition() {
				return played.get();
			}

			public int getFrameSize() {
				return 4;
			}

			public int getSampleSizeInBits() {
				return 16;
			}
		};
		final BlockingQueue<float[]> seen = new LinkedBlockingQueue<float[]>();
		SpectrumAnalyzer analyzer = new SpectrumAnalyzer(2, 1000);
		// Calls whose first left sample is silent are skipped, so only the written frames fill the
		// queue.
		analyzer.addProcessor((left, right, percent) -> {
			if (left[0] != 0) {
				seen.offer(new float[] { left[0], right[0] });
			}
		});
		analyzer.start(line);
		byte[] frames = new byte[32];
		for (int i = 0; i < frames.length; i += 4) {
			frames[i] = (byte) 0x80; // left 0x0180 = 384
			frames[i + 1] = 0x01;
			frames[i + 2] = (byte) 0x80; // right 0xFF80 = -128
			frames[i + 3] = (byte) 0xFF;
		}
		analyzer.write(frames);
		// Reports four of the eight written frames (32 bytes at 4 bytes a frame) as played.
		played.set(4);
		float[] samples = seen.poll(5, TimeUnit.SECONDS);
		analyzer.stop();

		assertNotNull(samples);
		// 384 / 32768 and -128 / 32768: each 16-bit sample is divided by 32768, so the most
		// negative value maps to -1.
		assertEquals(384f / 32768, samples[0], 1e-7f);
		assertEquals(-128f / 32768, samples[1], 1e-7f);
	}
}
