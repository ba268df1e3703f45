package com.zalrelix.media.audio;

import com.zalrelix.media.audio.system.AudioProviderRegistryFactory;

/**
 * Gives the audio system shared by the library: the provider registry with all its readers,
 * writers and converters, created on first use.
 */
public final class AudioSystemFactory {

	private static IAudioSystem defaultSystem;

	private AudioSystemFactory() {
	}

	public static synchronized IAudioSystem getDefault() {
		if (null == defaultSystem) {
			defaultSystem = AudioProviderRegistryFactory.createAudioSystem(null, null, null);
		}
		return defaultSystem;
	}
}
