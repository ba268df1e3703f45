package qnext.external.services.lib;

import qnext.external.services.develop.debug.DebugLog;

/**
 * Settings of the service library, read from the debug settings.
 */
public interface LibConfig {
	/** The settings of the library, for callers that take them as an object. */
	public static final LibConfig instance = new LibConfig() {
	};

	/** Logs how long region extraction takes. */
	public static final boolean timingEnabled = DebugLog.getFlag("LibTiming", false);

	/** Tag of the pyramid calculation log; null, the default, leaves it off. */
	public static final String debugContext = DebugLog.getSetting("LibDebugContext", null);

	/** Tag of the image buffer trace log; null, the default, leaves it off. */
	public static final String traceLog = DebugLog.getSetting("LibTraceLog", null);

	/** Tag of the skin resource log; null, the default, leaves it off. */
	public static final String debugCategory = DebugLog.getSetting("LibDebugCategory", null);
}
