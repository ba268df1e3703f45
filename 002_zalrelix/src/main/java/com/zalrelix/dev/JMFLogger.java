package com.zalrelix.dev;

import com.zalrelix.commonutil.dev.LoggerEx;

/**
 * Logger of the JMF extensions (DirectShow capture, debug streams), named "JMF": its settings come
 * from "jmf_dev.properties" through {@link LoggerEx}, each trace goes to one of the locations of
 * {@link Loc}.
 */
public final class JMFLogger {

	/** Location keys passed as the first argument of the trace methods. */
	public static final class Loc {
		public static final String GLOBAL = "Global";
		public static final String DSHOW_CAPTURE = "DShowCapture";

		private Loc() {
		}
	}

	private static final JMFLogger INSTANCE = new JMFLogger();

	private final LoggerEx logger;

	private JMFLogger() {
		logger = new LoggerEx("JMF", new String[] { Loc.GLOBAL, Loc.DSHOW_CAPTURE });
	}

	public static JMFLogger getLogger() {
		return INSTANCE;
	}

	public boolean getTag(String key, boolean defValue) {
		return logger.getTag(key, defValue);
	}

	public void traceInfo(String location, String message) {
		logger.traceInfo(location, message);
	}

	public void traceWarn(String location, String message) {
		logger.traceWarn(location, message);
	}

	public void traceWarn(String location, Throwable t) {
		logger.traceWarn(location, t);
	}

	public void traceErr(String location, String message, Throwable t) {
		logger.traceErr(location, message, t);
	}
}
