package com.zalrelix.media.audio.codecs.sampled.convert;

import com.zalrelix.media.audio.codecs.share.sampled.convert.FormatConversionProviderAdapter;
import com.sun.media.sound.AudioFloatFormatConverter;

/**
 * Converts PCM to other sample rates, sample sizes and channel counts, handing on to the JDK's AudioFloatFormatConverter.
 */
public final class SampleRateConversionProvider extends FormatConversionProviderAdapter {

	public SampleRateConversionProvider() {
		super(new AudioFloatFormatConverter());
	}
}
