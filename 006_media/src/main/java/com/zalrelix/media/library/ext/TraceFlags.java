/*
 * Reads once, at class load, whether import tracing is enabled.
 */
package com.zalrelix.media.library.ext;

import com.zalrelix.media.audio.codecs.share.AudioLogger;

public class TraceFlags {
	
	public static final boolean enabled = AudioLogger.getTag("TraceExtMediaLibraryImport", false);
	
}
