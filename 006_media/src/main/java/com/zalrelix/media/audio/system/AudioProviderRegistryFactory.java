/*
 * Builds an IAudioSystem as a new AudioProviderRegistry from sets of reader, writer and converter
 * providers.
 */
package com.zalrelix.media.audio.system;

import com.zalrelix.media.audio.IAudioSystem;

import java.util.Set;

// Factory methods for AudioSystem.
public final class AudioProviderRegistryFactory
{
	/**
	 * Static and synchronized, so concurrent calls lock on the factory class and run one at a
	 * time.
	 */
	public static final synchronized IAudioSystem createAudioSystem(Set ipReaderProviders,
			Set ipWriterProviders, Set ipConverterProviders)
	{
		// The sets are passed on as readers, converters, writers, an order unlike this method's
		// parameters.
		return new AudioProviderRegistry(ipReaderProviders, ipConverterProviders,
				ipWriterProviders);
	}
}
