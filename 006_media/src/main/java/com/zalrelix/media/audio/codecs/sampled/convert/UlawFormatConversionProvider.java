package com.zalrelix.media.audio.codecs.sampled.convert;

import com.zalrelix.media.audio.codecs.share.sampled.convert.FormatConversionProviderAdapter;
import com.sun.media.sound.UlawCodec;

/**
 * Converts between PCM and u-law, handing on to the JDK's UlawCodec.
 */
public final class UlawFormatConversionProvider extends FormatConversionProviderAdapter {

	public UlawFormatConversionProvider() {
		super(new UlawCodec());
	}
}
