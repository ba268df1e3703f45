package qnext.external.services.common;

import qnext.external.services.develop.debug.DebugLog;

/**
 * Settings of the services, read once from the debug settings (see DebugLog).
 */
public interface AppConfig {
	/** Tag of the cache measurement log; null leaves cache measuring off. */
	public static final String cfg = DebugLog.getSetting("CacheLogTag", null);
	public static final boolean LOG_ENABLED = DebugLog.getFlag("NodeFactoryLog", false);
	/** Child lists of nodes are stored compressed. */
	public static final boolean COMPRESS_CHILD_LIST = DebugLog.getFlag("CompressChildList", true);
	public static final boolean debugNodeLoading = DebugLog.getFlag("DebugNodeLoading", false);
	/** Ids and versions are streamed in their compact form. */
	public static final boolean compactFormat = DebugLog.getFlag("CompactFormat", true);
	public static final boolean monitoringEnabled = DebugLog.getFlag("ServiceMonitoring", false);
	/** Input and output images of the image graph are saved to these folders for debugging. */
	public static final boolean saveInputImages = DebugLog.getFlag("SaveInputImages", false);
	public static final String inputImagePath = DebugLog.getSetting("InputImagePath", "./images/in/");
	public static final boolean saveOutputImages = DebugLog.getFlag("SaveOutputImages", false);
	public static final String outputImagePath = DebugLog.getSetting("OutputImagePath", "./images/out/");
}
