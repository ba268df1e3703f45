package com.zalrelix.media.audio.codecs.sampled.convert;

import com.zalrelix.media.audio.codecs.share.sampled.convert.FormatConversionProviderAdapter;
import com.sun.media.sound.AlawCodec;

/**
 * Converts between PCM and A-law, handing on to the JDK's AlawCodec.
 */
public final class AlawFormatConversionProvider extends FormatConversionProviderAdapter {

	public AlawFormatConversionProvider() {
		super(new AlawCodec());
	}
}
