package com.zalrelix.media.audio.codecs.share.sampled;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

/**
 * One AudioFormat.Encoding object per encoding name, so encodings made by different providers
 * compare equal.
 */
public final class Encodings {

	private static final Map encodings = new HashMap();

	static {
		final AudioFormat.Encoding[] known = { AudioFormat.Encoding.PCM_SIGNED,
				AudioFormat.Encoding.PCM_UNSIGNED, AudioFormat.Encoding.PCM_FLOAT,
				AudioFormat.Encoding.ULAW, AudioFormat.Encoding.ALAW };
		for (int i = 0; i < known.length; i++) {
			encodings.put(known[i].toString(), known[i]);
		}
	}

	private Encodings() {
	}

	/**
	 * @param name the encoding name, e.g. "PCM_SIGNED" or "AAC"
	 * @return the encoding of the name, made on first request
	 */
	public static synchronized AudioFormat.Encoding getEncoding(String name) {
		AudioFormat.Encoding encoding = (AudioFormat.Encoding) encodings.get(name);
		if (null == encoding) {
			encoding = new AudioFormat.Encoding(name);
			encodings.put(name, encoding);
		}
		return encoding;
	}
}
