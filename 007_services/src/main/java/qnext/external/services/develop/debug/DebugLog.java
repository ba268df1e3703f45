/*
 * Every typed getter goes through getSetting and returns its default when the setting is absent or
 * cannot be parsed. The tag-to-stream map is guarded by the DebugLog class lock: the synchronized
 * static methods hold it, and write holds it only for the lookup. Most of the other public methods
 * are aliases that delegate to a few core methods, so a change to log, write, getSetting or
 * enableLog reaches all of them.
 */
package qnext.external.services.develop.debug;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Debug settings and logging of the services. Settings are read from the system properties, then
 * from the file named by the system property "services.debug.settings" (default
 * "services-debug.properties" in the working directory). Messages go to System.err; tagged logs
 * go to the stream or file opened for their tag.
 */
public class DebugLog {

	/**
	 * Each level only supplies the bracketed prefix of a message; log prints every level, so no
	 * level is filtered out.
	 */
	public static enum LogLevel {
		DEFAULT, TRACE, DEBUG, INFO, WARN, WARNING, ERROR, CRITICAL, FATAL
	}

	/**
	 * Filled once by the static initializer below and never changed afterwards in this class.
	 */
	private static final Properties settings = new Properties();
	/**
	 * Keys are compared by equals and hashCode, so equal tag strings share one stream.
	 */
	private static final Map<Object, PrintStream> logs = new HashMap<Object, PrintStream>();

	static {
		// The default name is relative, so it is resolved against the working directory.
		String name = System.getProperty("services.debug.settings", "services-debug.properties");
		File file = new File(name);
		// A missing file, or a path that names a directory, leaves only the system properties in
		// effect.
		if (file.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				settings.load(in);
			} catch (IOException e) {
				// A read error is printed, not thrown, so initialization of the class still
				// succeeds.
				e.printStackTrace();
			} finally {
				try {
					if (null != in) in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// settings -----------------------------------------------------------------------------------

	public static String getSetting(String name, String defaultValue) {
		// A system property wins over the file, e.g. -DLibTiming=true overrides LibTiming=false in
		// the file; only a found value is trimmed.
		String value = System.getProperty(name);
		if (null == value) {
			value = settings.getProperty(name);
		}
		return (null == value) ? defaultValue : value.trim();
	}

	public static boolean getFlag(String name, boolean defaultValue) {
		String value = getSetting(name, null);
		if (null == value) {
			return defaultValue;
		}
		// Any other value, including "false", "2" or an empty string, gives false rather than the
		// default; "Yes" and "ON" give true.
		return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on");
	}

	public static boolean isEnabled(String name, boolean defaultValue) {
		return getFlag(name, defaultValue);
	}

	public static boolean getBooleanProperty(String name, boolean defaultValue) {
		return getFlag(name, defaultValue);
	}

	public static String getStringProperty(String name, String defaultValue) {
		return getSetting(name, defaultValue);
	}

	public static int getInt(String name, int defaultValue) {
		try {
			// The default goes through String.valueOf, so a missing setting parses back to it;
			// "12abc" fails to parse and also yields the default.
			return Integer.parseInt(getSetting(name, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int getIntProperty(String name, int defaultValue) {
		return getInt(name, defaultValue);
	}

	public static double getDouble(String name, double defaultValue) {
		try {
			// Double.parseDouble also accepts forms such as "1e3", which gives 1000.0.
			return Double.parseDouble(getSetting(name, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Accepts "#RRGGBB", "0xRRGGBB" or a decimal RGB value.
	 */
	public static Color getColor(String name, Color defaultValue) {
		String value = getSetting(name, null);
		if (null == value) {
			return defaultValue;
		}
		try {
			// Color.decode goes through Integer.decode, so "#FF0000" gives red, and a leading 0
			// reads the rest as octal ("010" is 8).
			return Color.decode(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	// tagged logs --------------------------------------------------------------------------------

	public static synchronized void init(Object tag, PrintStream stream, int flags) {
		// The flags are not used; a second call for the same tag replaces its earlier stream.
		logs.put(tag, stream);
	}

	/**
	 * Opens (appending) the log file of the tag. A file that cannot be opened leaves the tag
	 * without a log.
	 */
	public static synchronized void enableLog(Object tag, String path, int flags) {
		try {
			File file = new File(path);
			// The absolute form gives a bare file name a parent directory to create.
			File parent = file.getAbsoluteFile().getParentFile();
			if (null != parent && !parent.exists()) {
				parent.mkdirs();
			}
			// Appends rather than truncates, and autoflush makes each println reach the file at
			// once.
			logs.put(tag, new PrintStream(new FileOutputStream(file, true), true));
		} catch (IOException e) {
			// A failed open leaves any earlier stream of the tag in place, because the put is not
			// reached.
			log(e, LogLevel.WARNING);
		}
	}

	public static void openLogFile(Object tag, String path, int flags) {
		enableLog(tag, path, flags);
	}

	public static void openLog(Object tag, String path, int flags) {
		enableLog(tag, path, flags);
	}

	public static void initLog(Object tag, String path, int flags) {
		enableLog(tag, path, flags);
	}

	public static void logTo(Object tag, String text) {
		write(tag, text);
	}

	public static void logTagged(Object tag, String text) {
		write(tag, text);
	}

	/**
	 * The stream messages go to.
	 */
	public static PrintStream getStream() {
		return System.err;
	}

	/**
	 * Writes a line to the log of the tag; nothing is written for a tag without a log.
	 */
	public static void write(Object tag, String text) {
		PrintStream stream;
		// Only the lookup holds the class lock; println runs outside it, so a slow stream does not
		// block other tags.
		synchronized (DebugLog.class) {
			stream = logs.get(tag);
		}
		if (null != stream) {
			stream.println(text);
		}
	}

	public static void log(String tag, String text) {
		write(tag, text);
	}

	// messages -----------------------------------------------------------------------------------

	/**
	 * With showStack the current call stack is printed below the message.
	 */
	public static void log(String message, LogLevel level, boolean showStack) {
		PrintStream stream = System.err;
		stream.println("[" + level + "] " + message);
		if (showStack) {
			// The printed trace starts at this method, followed by its callers.
			new Throwable("called at").printStackTrace(stream);
		}
	}

	public static void log(String message) {
		log(message, LogLevel.INFO, false);
	}

	public static void log(Throwable t, LogLevel level) {
		PrintStream stream = System.err;
		stream.println("[" + level + "] " + t);
		t.printStackTrace(stream);
	}

	public static void log(Throwable t) {
		log(t, LogLevel.ERROR);
	}

	public static void logMessage(String message, LogLevel level, boolean showStack) {
		log(message, level, showStack);
	}

	public static void logException(Throwable t) {
		log(t, LogLevel.ERROR);
	}

	public static void logException(Throwable t, LogLevel level) {
		log(t, level);
	}

	public static void logExceptionAt(Throwable t, LogLevel level) {
		log(t, level);
		// The second trace shows where logExceptionAt was called, below the exception's own trace.
		new Throwable("reported at").printStackTrace(System.err);
	}

	public static void logError(Throwable t, LogLevel level) {
		log(t, level);
	}

	public static void logError(String message) {
		log(message, LogLevel.ERROR, false);
	}

	public static void report(String message, LogLevel level, boolean showStack) {
		log(message, level, showStack);
	}

	public static void error(String message) {
		log(message, LogLevel.ERROR, false);
	}

	public static void error(Throwable t) {
		log(t, LogLevel.ERROR);
	}

	public static void warning(String message) {
		log(message, LogLevel.WARNING, false);
	}

	public static void logWarning(String message) {
		log(message, LogLevel.WARNING, false);
	}

	public static void warn(String message) {
		log(message, LogLevel.WARN, false);
	}

	public static void info(String message) {
		log(message, LogLevel.INFO, false);
	}

	public static void debug(String message) {
		log(message, LogLevel.DEBUG, false);
	}

	public static void trace(String message) {
		log(message, LogLevel.TRACE, false);
	}

	// helpers ------------------------------------------------------------------------------------

	/**
	 * Class name and identity of an object, followed by its text.
	 */
	public static String describe(Object object) {
		if (null == object) {
			return "null";
		}
		// The identity hash stays the same even when the class overrides hashCode or toString,
		// e.g. "java.lang.StringBuilder@1b6d3586 abc".
		return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object)) + " " + object;
	}

	/**
	 * Class name and identity of an object.
	 */
	public static String idOf(Object object) {
		if (null == object) {
			return "null";
		}
		return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
	}

	/**
	 * Names a drag and drop action of java.awt.dnd.DnDConstants.
	 */
	public static String describeAction(int action) {
		switch (action) {
		case java.awt.dnd.DnDConstants.ACTION_NONE:
			return "NONE";
		case java.awt.dnd.DnDConstants.ACTION_COPY:
			return "COPY";
		case java.awt.dnd.DnDConstants.ACTION_MOVE:
			return "MOVE";
		case java.awt.dnd.DnDConstants.ACTION_COPY_OR_MOVE:
			return "COPY_OR_MOVE";
		case java.awt.dnd.DnDConstants.ACTION_LINK:
			return "LINK";
		default:
			return "action " + action;
		}
	}

	/**
	 * The header followed by the entries of a map, a collection or an array, one a line, indented
	 * by indent levels.
	 */
	public static String dump(String header, Object content, int indent) {
		StringBuilder sb = new StringBuilder(header);
		StringBuilder pad = new StringBuilder("\n");
		// The loop runs indent + 1 times, so indent 0 still indents by two spaces; the leading
		// newline puts every entry on its own line below the header.
		for (int i = 0; i <= indent; i++) {
			pad.append("  ");
		}
		if (content instanceof Map) {
			for (Iterator it = ((Map) content).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				sb.append(pad).append(e.getKey()).append('=').append(e.getValue());
			}
		} else if (content instanceof Collection) {
			for (Iterator it = ((Collection) content).iterator(); it.hasNext();) {
				sb.append(pad).append(it.next());
			}
		} else if (null != content && content.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(content); i++) {
				sb.append(pad).append(Array.get(content, i));
			}
		} else {
			sb.append(pad).append(content);
		}
		return sb.toString();
	}

	/**
	 * The class names of the call stack above the caller, separated by ';'.
	 */
	public static String getCallerPath() {
		// Element 0 is getCallerPath itself, so it is skipped; the result ends with a trailing
		// ';'.
		StackTraceElement[] stack = new Throwable().getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < stack.length; i++) {
			sb.append(stack[i].getClassName()).append(';');
		}
		return sb.toString();
	}
}
