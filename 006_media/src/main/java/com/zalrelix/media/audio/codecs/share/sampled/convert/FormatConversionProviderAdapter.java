/*
 * Turns a converter given at construction into a FormatConversionProvider of its own. Each of the
 * ten overridden methods passes its arguments to that converter unchanged and returns its answer,
 * adding no checks. A subclass picks the converter through the protected constructor, and the
 * adapter calls that same converter for its whole life.
 */
package com.zalrelix.media.audio.codecs.share.sampled.convert;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.spi.FormatConversionProvider;

/**
 * A format converter that hands every call on to the converter of a library or of the JDK.
 */
public abstract class FormatConversionProviderAdapter extends FormatConversionProvider {

	/**
	 * Set once in the constructor and final, so every call of this adapter reaches the same
	 * converter.
	 */
	private final FormatConversionProvider provider;

	/**
	 * A null provider is stored as given; each later call would then throw NullPointerException.
	 */
	protected FormatConversionProviderAdapter(FormatConversionProvider provider) {
		this.provider = provider;
	}

	@Override
	public Encoding[] getSourceEncodings() {
		return provider.getSourceEncodings();
	}

	@Override
	public Encoding[] getTargetEncodings() {
		return provider.getTargetEncodings();
	}

	/**
	 * FormatConversionProvider has concrete versions of this and the other is...Supported tests;
	 * overriding them sends each question to the wrapped converter's own version instead.
	 */
	@Override
	public boolean isSourceEncodingSupported(Encoding sourceEncoding) {
		return provider.isSourceEncodingSupported(sourceEncoding);
	}

	@Override
	public boolean isTargetEncodingSupported(Encoding targetEncoding) {
		return provider.isTargetEncodingSupported(targetEncoding);
	}

	@Override
	public Encoding[] getTargetEncodings(AudioFormat sourceFormat) {
		return provider.getTargetEncodings(sourceFormat);
	}

	@Override
	public boolean isConversionSupported(Encoding targetEncoding, AudioFormat sourceFormat) {
		return provider.isConversionSupported(targetEncoding, sourceFormat);
	}

	@Override
	public AudioFormat[] getTargetFormats(Encoding targetEncoding, AudioFormat sourceFormat) {
		return provider.getTargetFormats(targetEncoding, sourceFormat);
	}

	@Override
	public boolean isConversionSupported(AudioFormat targetFormat, AudioFormat sourceFormat) {
		return provider.isConversionSupported(targetFormat, sourceFormat);
	}

	@Override
	public AudioInputStream getAudioInputStream(Encoding targetEncoding, AudioInputStream sourceStream) {
		return provider.getAudioInputStream(targetEncoding, sourceStream);
	}

	@Override
	public AudioInputStream getAudioInputStream(AudioFormat targetFormat, AudioInputStream sourceStream) {
		return provider.getAudioInputStream(targetFormat, sourceStream);
	}
}
