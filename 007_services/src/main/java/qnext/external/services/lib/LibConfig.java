package qnext.external.services.lib;

import qnext.external.services.develop.debug.DebugLog;

/**
 * Settings of the service library, read from the debug settings.
 */
public interface LibConfig {
	/** Logs how long region extraction takes. */
	public static final boolean timingEnabled = DebugLog.getFlag("LibTiming", false);
}
