/*
 * Transforms a pure 1 kHz sine of amplitude 0.5 and checks that the returned magnitudes peak at
 * the matching bin with that amplitude.
 */
package com.zalrelix.media.audio.visualizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediaFourierTransformTest {

	@Test
	public void spectrumOfATonePeaksAtItsFrequency() {
		int size = 512;
		float sampleRate = 16000f;
		float tone = 1000f; // bin 1000 * 512 / 16000 = 32
		float[] samples = new float[size];
		for (int i = 0; i < size; i++) {
			samples[i] = 0.5f * (float) Math.sin(2 * Math.PI * tone * i / sampleRate);
		}

		float[] magnitudes = new FourierTransform(size).transform(samples);

		int peak = 0;
		for (int i = 1; i < magnitudes.length; i++) {
			if (magnitudes[i] > magnitudes[peak]) {
				peak = i;
			}
		}
		// 512 real samples give 256 bins, half the transform size, each 16000 / 512 = 31.25 Hz
		// wide.
		assertEquals(256, magnitudes.length);
		assertEquals(32, peak);
		// The peak equals the sine's amplitude, so the magnitudes come out scaled to the input's
		// amplitude.
		assertEquals(0.5f, magnitudes[peak], 0.01f);
	}
}
