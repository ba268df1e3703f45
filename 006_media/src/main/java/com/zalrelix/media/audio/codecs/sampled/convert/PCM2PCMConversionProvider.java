package com.zalrelix.media.audio.codecs.sampled.convert;

import com.zalrelix.media.audio.codecs.share.sampled.convert.FormatConversionProviderAdapter;
import com.sun.media.sound.PCMtoPCMCodec;

/**
 * Converts PCM between signed and unsigned samples and byte orders, handing on to the JDK's PCMtoPCMCodec.
 */
public final class PCM2PCMConversionProvider extends FormatConversionProviderAdapter {

	public PCM2PCMConversionProvider() {
		super(new PCMtoPCMCodec());
	}
}
