/*
 * Wraps a java.util.logging Logger and adds per-location level filtering on top of it. Its levels,
 * format, and console, socket and rotating-file handlers are set from string properties looked up
 * under a name prefix. The constructor registers a logger under a name no other logger holds, then
 * configure reads levels through the typed getTag methods and installs the handlers. Every trace
 * overload funnels into trace(Level, location, message, Throwable), which checks the logger level,
 * then the location level, builds a record carrying the location and thread id, and may beep. The
 * same getTag family also parses booleans, numbers, comma lists, colors, sizes and rectangles for
 * callers.
 */
package com.zalrelix.commonutil.dev;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SocketHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Property file "dev/prop/%PREFIX%_dev.properties"
 * Property "LogLevelXxxx" = integer 1 to 4:
 * 1 - all messages
 * 2 - warnings and errors
 * 3 - errors only
 * 4 - no messages
 * 
 */
public class LoggerEx implements ILogger
{	
	/**
	 * Default pattern for PatternFormatter. configure prepends the logger name to it unless the
	 * prefixed LogFormat property supplies a whole pattern.
	 */
	private static final String DEFAULT_FORMAT =
		"[{2}] {1,time,HH:mm:ss:SSS} {3}: {0}";
	
	/**
	 * Indexes into LEVELS. A property value n from 1 to 4 selects LEVELS[n-1], so 2 selects
	 * WARNING.
	 */
	private static final int INDEX_ALL = 0;
	private static final int INDEX_WARNING = 1;
	private static final int INDEX_SEVERE = 2;
	private static final int INDEX_OFF = 3;
	
	private static final Level[] LEVELS = new Level[] {
		Level.ALL,
		Level.WARNING,
		Level.SEVERE,
		Level.OFF
	};
	
	/**
	 * Appended to the lower-cased prefix to name the properties file, so prefix Chat gives
	 * chat_dev.properties.
	 */
	public final static String LOG_SUFFIX = "_dev";
	
	/**
	 * Matches one signed integer, optionally followed by spaces and a comma. find() skips any
	 * other text between matches, so "10, -20 ,30" yields 10, -20 and 30.
	 */
	private static final Pattern LONG_PATTERN =
		Pattern.compile("((\\+|-|)\\d+)\\s*(,|)");
	/**
	 * Like LONG_PATTERN but allows a fraction after a dot, so "1.5, 2." yields 1.5 and 2.0. In
	 * ".5" only the 5 matches.
	 */
	private static final Pattern DOUBLE_PATTERN =
		Pattern.compile("((\\+|-|)\\d+(\\.\\d*|))\\s*(,|)");
	private static final long[] EMPTY_LONGS = new long[0];
	private static final double[] EMPTY_DOUBLES = new double[0];
	
	protected final String prefix;
	protected final String name;
	/**
	 * Level per location name, filled by configure from the <location>LogLevel properties. It is
	 * null when the constructor got no locations, and then every location counts as SEVERE.
	 */
	private final Map<String, Level> locationLevels;
	private final ILoggerProperties properties;
	private final boolean logFileEnabled;
	/**
	 * Level at or above which a logged record also sounds a beep; OFF disables beeping. configure
	 * sets it from LogLevelIndicate.
	 */
	protected Level levelIndicate;
	private final Logger logger;
	
	/**
	 * Source of raw string values. LoggerEx prepends its prefix to each key before asking, so the
	 * file holds keys such as ChatLogLevelConsole.
	 */
	public static interface ILoggerProperties
	{
		public static final String KEY_LOG_FORMAT = "LogFormat";
		public static final String KEY_LOG_LEVEL_CONSOLE = "LogLevelConsole";
		public static final String KEY_LOG_FILE = "LogFile";
		public static final String KEY_LOG_LEVEL_FILE = "LogLevelFile";
		public static final String KEY_LOG_FILE_LIMIT = "LogFileLimit"; // Bytes
		public static final String KEY_LOG_FILE_COUNT = "LogFileCount";
		public static final String KEY_LOG_ADDRESS = "LogAddress";
		public static final String KEY_LOG_LEVEL_SOCKET = "LogLevelSocket";
		public static final String KEY_LOG_SSL = "LogSsl";
		public static final String KEY_LOG_LEVEL_INDICATE = "LogLevelIndicate";
		
		public String getTag(String key);
	}
	
	/**
	 * Properties loaded once, at construction, from <lower-cased prefix>_dev.properties in the
	 * given folder. A missing folder, a missing file or a load error leaves the set empty.
	 */
	public static class LoggerProperties extends Properties implements ILoggerProperties
	{
		protected final String prefix;
		
		public LoggerProperties(String prefix)
		{
			this(prefix, true);
		}
		
		public LoggerProperties(String prefix, boolean searchFile)
		{
			// Passing null as the folder skips loading, so searchFile false yields empty
			// properties.
			this(prefix, searchFile ? getFolderProp() : null);
		}
		
		public LoggerProperties(String prefix, File folderProp)
			throws NullPointerException
		{
			if (null == prefix)
				throw new NullPointerException("prefix");
			this.prefix = prefix;
			if (null != folderProp)
			{
				String fileName = prefix.toLowerCase() + LOG_SUFFIX + ".properties";
				try
				{
					File file = new File(folderProp, fileName);
					if (file.exists())
						loadFromFile(file);
				}
				catch (Throwable t)
				{
				}
			}
		}
		
		/**
		 * Load failures are reported to stderr rather than thrown. The stream is closed in finally
		 * whether or not loading succeeded.
		 */
		protected void loadFromFile(File file)
		{
			InputStream input = null;
			try
			{
				try
				{
					input = new FileInputStream(file);
					super.load(input);
				}
				catch (Throwable t)
				{
					reportError("Logger: " + prefix + ". Cannot load properties file " + file + ": " + t.toString());
				}
			}
			finally
			{
				if (null != input)
				{
					try { input.close(); } catch (IOException ex) { };
				}
			}
		}
		
		public String getTag(String key)
		{
			return super.getProperty(key);
		}
	}
	
	public LoggerEx(final String name, final String[] locations)
	{
		this(name, locations, true);
	}
	
	/**
	 * Uses the name as the properties prefix too; the properties come from the dev/prop folder
	 * lookup.
	 */
	public LoggerEx(final String name, final String[] locations, boolean logFileUse)
	{
		this(name, name, locations, new LoggerProperties(name), logFileUse);
	}
	
	/**
	 * properties may be null, in which case every getTag returns its default.
	 */
	public LoggerEx(final String name, final String[] locations, ILoggerProperties properties)
	{
		this(name, name, locations, properties, true);
	}
	
	/**
	 * name and prefix are required; locations and properties may be null.
	 */
	public LoggerEx(String name, String prefix, final String[] locations,
		ILoggerProperties properties, boolean logFileUse)
	{
		if (null == name)
			throw new NullPointerException("logger name");
		if (null == prefix)
			throw new NullPointerException("logger properties prefix");
		this.prefix = prefix;
		this.name = name;
		// Created only when locations are given. configure fills it, and isLocationEnabled treats
		// a null map as having no entries.
		this.locationLevels =
			null != locations ? new HashMap<String, Level>(locations.length) : null;
		this.properties = properties;
		logFileEnabled = logFileUse;
		final LogManager manager = LogManager.getLogManager();
		int count = 0;
		Logger logger = null;
		// The check for an existing logger and the creation of a new one run under the Logger
		// class lock, so two constructors cannot both claim the same free name.
		synchronized (Logger.class)
		{
			while (null == logger)
			{
				final Logger logOld = manager.getLogger(name);
				// A taken name gets the counter appended and is tried again, so Chat becomes
				// Chat0, then Chat00. The name field keeps the name as given; only the registered
				// logger carries the suffix.
				if (null != logOld)
				{
					reportError("Logger with the same name already exists " + name);
					if (count >= 10)
						logger = logOld;
					else
						name += count;
				}
				else
					logger = Logger.getLogger(name);
			}
		}
		this.logger = logger;
	    // Runs after prefix and properties are set, because configure reads every setting through
	    // getTag.
	    configure(logger, locations, logFileUse);
	}
	
	/**
	 * Fallback folder is <qnext.home>/debug, or <user.home>/.qnext/debug when qnext.home is unset.
	 * The current directory's debug folder is used only if building that path throws. Existence is
	 * not checked.
	 */
	private static final File defaultFolder()
	{
		File folder = null;
		try // 1st try the "debug" folder in the qnext home
		{
			String userHome = System.getProperty("qnext.home");
			if (null == userHome)
			{
				userHome = System.getProperty("user.home", "");
				userHome = new File(userHome, ".qnext").getPath();
			}
			folder = new File(userHome, "debug");
		}
		catch (Throwable ex) { }
		if (null == folder)
		{
			try // 2nd search in the current directory
			{
				folder = new File("debug");
			}
			catch (Throwable ex) { }
		}
		return folder;
	}

	/**
	 * Picks a folder in this order: the path in the given system property, then the relative
	 * folderName if it exists, then defaultFolder().
	 */
	private static final File resolveFolder(final String folderPropKey,
		final String folderName)
	{
		File folder = null;
		try // system property
		{
			// An unset property makes new File(null) throw NullPointerException, which leaves
			// folder null. A set property is used even if that folder does not exist.
			folder = new File(System.getProperty(folderPropKey));
		}
		catch (Throwable ex) { }
		if (null == folder)
		{
			try // project folder
			{
				folder = new File(folderName);
				if (false == folder.exists())
					folder = null;
			}
			catch (Throwable ex)
			{
				folder = null;
			}
		}
		if (null == folder)
			folder = defaultFolder();
		return folder;
	}
	
	public static final File getFolderLog()
	{
	    return resolveFolder("qnext.dev.log", "dev/log");
	}
	
	/**
	 * Folder where LoggerProperties looks for the _dev.properties file when searchFile is true.
	 */
	public static final File getFolderProp()
	{
	    return resolveFolder("qnext.dev.prop", "dev/prop");
	}
	
	/**
	 * Reads the prefixed logger properties and installs handlers on the logger. The constructor
	 * calls it, and trace calls it again with null locations when the logger's level has been
	 * cleared; locationLevels then keeps its earlier entries.
	 */
	private final void configure(Logger logger, final String[] locations, boolean logFileUse)
	{
	    final String format = getTag(ILoggerProperties.KEY_LOG_FORMAT,
	    	name + DEFAULT_FORMAT);
	    final String tcpAddress = getTag(ILoggerProperties.KEY_LOG_ADDRESS, null);
	    
	    // LogFile can set a path even when logFileUse is false. Without it, the default is the
	    // lower-cased prefix plus .log, such as chat.log.
	    String logFilePath =
	    	getTag(ILoggerProperties.KEY_LOG_FILE,
	    		!logFileUse ? null : prefix.toLowerCase() + ".log");
	    if (null != logFilePath && logFilePath.length() > 0)
	    {
	    	try
	    	{
	    		File file = new File(logFilePath);
	    		// Relative paths are placed under getFolderLog(), so chat.log becomes
	    		// dev/log/chat.log when that folder exists.
	    		if (!file.isAbsolute())
	    		{
	    			final File folder = getFolderLog();
	    			if (null != folder)
	    				file = new File(folder, logFilePath);
	    		}
	    		logFilePath = file.getPath();
	    	}
	    	catch (Throwable t)
	    	{
	    		traceErrInter(t);
	    	}
	    }
	    // The logger's filter is the most verbose of the three handler levels, but never above
	    // SEVERE. With console 3, file 2 and socket 3 the filter is WARNING.
	    Level levelFilter = LEVELS[INDEX_SEVERE];
		Level levelConsole = levelFromProperty(ILoggerProperties.KEY_LOG_LEVEL_CONSOLE, LEVELS[INDEX_SEVERE]);
		Level levelFile = levelFromProperty(ILoggerProperties.KEY_LOG_LEVEL_FILE, LEVELS[INDEX_WARNING]);
		Level levelSocket = levelFromProperty(ILoggerProperties.KEY_LOG_LEVEL_SOCKET, LEVELS[INDEX_SEVERE]);
		if (levelConsole.intValue() < levelFilter.intValue())
			levelFilter = levelConsole;
		if (levelFile.intValue() < levelFilter.intValue())
			levelFilter = levelFile;
		if (levelSocket.intValue() < levelFilter.intValue())
			levelFilter = levelSocket;
		if (null != locations)
		{
			Level levelLocationMin = levelFilter;
			for (int i = 0; i < locations.length; ++i)
			{
				final String key = locations[i];
				final Level levelLocation =
					levelFromProperty(key + "LogLevel", levelFilter);
				if (null != locationLevels.get(key))
					reportError("Doubled location: " + key);
				else
				{
					locationLevels.put(key, levelLocation);
					if (levelLocation.intValue() < levelLocationMin.intValue())
						levelLocationMin = levelLocation;
				}
			}
			// Lower the filter level and the most verbose output to the lowest location level
			if (levelFilter.intValue() > levelLocationMin.intValue())
			{
				// Only the handler with the lowest level is lowered; on ties socket wins over
				// file, and file over console. Take console SEVERE, file WARNING, socket SEVERE
				// and one location at 1: the file handler and the filter both drop to ALL, so that
				// location's messages reach the file.
				Object key = ILoggerProperties.KEY_LOG_LEVEL_CONSOLE;
				Level levelMin = levelConsole;
				if (levelFile.intValue() <= levelMin.intValue())
				{
					key = ILoggerProperties.KEY_LOG_LEVEL_FILE;
					levelMin = levelFile;
				}
				if (levelSocket.intValue() <= levelMin.intValue())
				{
					key = ILoggerProperties.KEY_LOG_LEVEL_SOCKET;
					levelMin = levelSocket;
				}
				// The keys are compared by reference, which works because key is only ever
				// assigned these same constants.
				if (key == ILoggerProperties.KEY_LOG_LEVEL_SOCKET)
					levelSocket = levelLocationMin;
				else if (key == ILoggerProperties.KEY_LOG_LEVEL_FILE)
					levelFile = levelLocationMin;
				else
					levelConsole = levelLocationMin;
				levelFilter = levelLocationMin;
			}
		}
		// The default index 4 (OFF) means no beeps unless LogLevelIndicate is set; a value of 3
		// beeps on every logged error.
		levelIndicate = levelFromProperty(ILoggerProperties.KEY_LOG_LEVEL_INDICATE, LEVELS[INDEX_OFF]);
		// Apply filter level to the logger
		boolean rightsOk = true;
		// A SecurityException here means the logger cannot be controlled. No handlers are then
		// added, and the problem is reported once at the end.
		try
		{
			logger.setLevel(levelFilter);
		}
		catch (SecurityException ex)
		{
			rightsOk = false;
		}
		catch (Throwable t)
		{
			traceErrInter(t);
		}
		// Add logging handlers
		if (rightsOk)
		{
			try
			{
				// One formatter instance is shared by every handler added below.
				final PatternFormatter formatter = new PatternFormatter(format);
			    // CONSOLE
				if (levelConsole != Level.OFF)
				{
					try
					{
						final Handler history = new LevelSplitHandler(
							LEVELS[INDEX_WARNING],
							System.out,
							System.err);
						history.setFormatter(formatter);
						history.setLevel(levelConsole);
						logger.addHandler(history);
					}
					catch (Exception e)
					{
						traceErrInter(e);
					}
				}
				// SOCKET
				if (null != tcpAddress && levelSocket != Level.OFF)
				{
					// LogAddress must be host:port with exactly one colon, such as localhost:5000.
					// Any other shape is skipped silently, while a bad port or a failed connection
					// is reported.
					final String[] parts = tcpAddress.split(":");
					if (parts.length == 2)
					{
						try
						{
							final int port = Integer.parseInt(parts[1].trim());
							final Handler history = new SocketHandler(parts[0].trim(), port);
							history.setLevel(levelSocket);
							history.setFormatter(formatter);
							logger.addHandler(history);
						}
						catch (Exception ex)
						{
							reportError("Cannot open logger socket: "
								+ ex.toString());
						}
					}
				}
			    // FILE
	    		if (null != logFilePath && levelFile != Level.OFF)
	    		{
	    			try
	    			{
	    				final File logFile = new File(logFilePath);
	    				// LogFileLimit defaults to 2 MB and is clamped to 1 KB..10 MB, so 0
	    				// becomes 1024. LogFileCount defaults to 2 and is clamped to 1..5.
	    				int filesize = getTag(ILoggerProperties.KEY_LOG_FILE_LIMIT, 2*1024*1024);
	    				filesize = Math.min(filesize, 10*1024*1024); // Max 10 MB file
	    				filesize = Math.max(filesize, 1024); // Min 1 KB file
	    				int count = getTag(ILoggerProperties.KEY_LOG_FILE_COUNT, 2);
	    				count = Math.min(count, 5); // Max 5 files
	    				count = Math.max(count, 1); // Min 1 file
						final Handler history = new LoggerHandlerFile(logFile, filesize, count);
						history.setLevel(levelFile);
						history.setFormatter(formatter);
						logger.addHandler(history);
	    			}
	    			catch (Exception ex)
	    			{
	    				reportError("Cannot open logger file: "
	    					+ ex.toString());
	    			}
	    		}
				// Keeps records from also going to the parent loggers' handlers, such as the root
				// logger's console output.
				logger.setUseParentHandlers(false);
			}
			catch (SecurityException ex)
			{
				rightsOk = false;
			}
			catch (Throwable t)
			{
				traceErrInter(t);
			}
		}
		if (!rightsOk)
			reportError("No permissions to control logger '" + name);
	}
	
	/**
	 * Maps a level to the index of the first LEVELS entry at or above it. INFO (800) therefore
	 * falls to INDEX_WARNING, and anything above SEVERE to INDEX_OFF.
	 */
	protected final static int fromLevel(Level level)
	{
		return
			level.intValue() <= Level.ALL.intValue() ? INDEX_ALL :
			level.intValue() <= Level.WARNING.intValue() ? INDEX_WARNING :
			level.intValue() <= Level.SEVERE.intValue() ? INDEX_SEVERE :
			INDEX_OFF;
	}
	
	/**
	 * Reads an integer from 1 to 4 and maps it to LEVELS[n-1]; a missing, unparsable or
	 * out-of-range value yields defValue. A default of SEVERE gives fromLevel 2, so the fallback
	 * integer is 3.
	 */
	private final Level levelFromProperty(String key, Level defValue)
	{
		final int index = getTag(key, fromLevel(defValue) + 1);
		return index < 1 || index > LEVELS.length ? defValue : LEVELS[index-1];
	}
	
	/**
	 * A location passes when its level is not OFF and is at or below the requested level. Null and
	 * unregistered locations count as SEVERE, so only errors pass for them.
	 */
	private boolean isLocationEnabled(String location, Level level)
	{
		Level locationLevel = null;
		if (null != location && null != locationLevels)
			locationLevel = locationLevels.get(location);
		if (null == locationLevel)
			locationLevel = LEVELS[INDEX_SEVERE];
		return locationLevel != Level.OFF && locationLevel.intValue() <= level.intValue();
	}

	public boolean canLog(String location)
	{
		// Asks with OFF, the highest level, so the result is true for any location whose level is
		// not OFF.
		return isLocationEnabled(location, LEVELS[INDEX_OFF]);
	}
	
	public boolean canLogInfo(String location)
	{
		// Asks with ALL, so only locations set to 1 pass.
		return isLocationEnabled(location, LEVELS[INDEX_ALL]);
	}

	public boolean canLogWarn(String location)
	{
		return isLocationEnabled(location, LEVELS[INDEX_WARNING]);
	}
	
	public boolean canLogErr(String location)
	{
		return isLocationEnabled(location, LEVELS[INDEX_SEVERE]);
	}
	
	protected final Logger getLogger()
	{
		return logger;
	}

	/**
	 * Prefixes the key, so prefix Chat and key LogFile look up ChatLogFile. Null properties or a
	 * null key give defValue.
	 */
	protected String getStringProperty(String key, String defValue)
	{
		if (null == properties)
			return defValue;
		if (null == key)
			return defValue;
		key = prefix + key;
		String value = properties.getTag(key);
		if (null == value)
	    	value = defValue;
		return value;
	}

	public final String getTag(String key, String defValue)
	{
		return getStringProperty(key, defValue);
	}

	/**
	 * Only true or false, in any letter case, is accepted; any other text returns defValue.
	 */
	public final boolean getTag(String key, boolean defValue)
	{
		String value = getTag(key, null);
		if (null != value)
		{
			if (value.equalsIgnoreCase("false"))
				return false;
			if (value.equalsIgnoreCase("true"))
				return true;
		}
		return defValue;
	}

	/**
	 * The raw value is parsed without trimming, so a value such as "3 " falls back to defValue.
	 */
	public final int getTag(String key, int defValue)
	{
		int value = defValue;
		final String strval = getTag(key, null);
		if (null != strval)
		{
			try
			{
				value = Integer.parseInt(strval);
			}
			catch (NumberFormatException nfe)
			{
				value = defValue;
			}
		}
		return value;
	}

	public final long getTag(String key, long defValue)
	{
		long value = defValue;
		final String strval = getTag(key, null);
		if (null != strval)
		{
			try
			{
				value = Long.parseLong(strval);
			}
			catch (NumberFormatException nfe)
			{
				value = defValue;
			}
		}
		return value;
	}

	public final double getTag(String key, double defValue)
	{
		double value = defValue;
		final String strval = getTag(key, null);
		if (null != strval)
		{
			try
			{
				value = Double.parseDouble(strval);
			}
			catch (NumberFormatException nfe)
			{
				value = defValue;
			}
		}
		return value;
	}

	/**
	 * Splits on commas, where "/," stands for a literal comma: "a/,b,c" gives "a,b" and "c". A
	 * trailing comma adds no empty element but a leading one does, and an empty value gives an
	 * empty array rather than defValue.
	 */
	public String[] getTagArrayString(String key, String[] defValue)
	{
		String[] values = defValue;
		final String strval = getTag(key, null);
		final List<String> array = new ArrayList<String>();
		if (null != strval)
		{
			StringBuffer buffer = new StringBuffer();
			for (int i = 0, cnt = strval.length(); i < cnt; ++i)
			{
				final int p = strval.indexOf(',', i);
				if (p < 0)
				{
					array.add(buffer.append(strval.substring(i, cnt)).toString());
					break;
				}
				else if (p > 0 && strval.charAt(p-1) == '/') // escaped separator
				{
					// The slash is dropped and the comma kept in the buffer. i is set to the comma
					// so the loop resumes after it, and a comma that ends the value flushes the
					// buffer because no later pass will.
					buffer.append(strval.substring(i, p-1)).append(',');
					i = p;
					if (p == cnt - 1)
						array.add(buffer.toString());
				}
				else
				{
					array.add(buffer.append(strval.substring(i, p)).toString());
					i = p;
					buffer = new StringBuffer();
				}
			}
			values = new String[array.size()];
			System.arraycopy(array.toArray(), 0, values, 0, values.length);
		}
		return values;
	}

	/**
	 * Counts the matches first to size the array, then resets the matcher and parses group 1 of
	 * each match. Text with no integer leaves defValue, an empty value gives an empty array, and
	 * parse errors such as a number beyond the long range are printed to stderr.
	 */
	public long[] getTagArrayLong(String key, long[] defValue)
	{
		long[] values = defValue;
		final String strval = getTag(key, null);
		if (null != strval)
		{
			if (strval.length() > 0)
			{
				try
				{
					final Matcher matcher = LONG_PATTERN.matcher(strval);
					int count = 0;
					while (matcher.find())
					{
						count += 1;
					}
					if (count > 0)
					{
						matcher.reset();
						int i = 0;
						values = new long[count];
						while (matcher.find())
						{
							final String number = matcher.group(1);
							values[i++] = Long.parseLong(number);
						}
					}
				}
				catch (Throwable t)
				{
					traceErrInter(t);
				}
			}
			else
				values = EMPTY_LONGS;
		}
		return values;
	}

	/**
	 * Same two-pass scan as getTagArrayLong but with DOUBLE_PATTERN, so "1.5,-2" gives 1.5 and
	 * -2.0.
	 */
	public double[] getTagArrayDouble(String key, double[] defValue)
	{
		double[] values = defValue;
		final String strval = getTag(key, null);
		if (null != strval)
		{
			if (strval.length() > 0)
			{
				try
				{
					final Matcher matcher = DOUBLE_PATTERN.matcher(strval);
					int count = 0;
					while (matcher.find())
					{
						count += 1;
					}
					if (count > 0)
					{
						matcher.reset();
						int i = 0;
						values = new double[count];
						while (matcher.find())
						{
							final String number = matcher.group(1);
							values[i++] = Double.parseDouble(number);
						}
					}
				}
				catch (Throwable t)
				{
					traceErrInter(t);
				}
			}
			else
				values = EMPTY_DOUBLES;
		}
		return values;
	}

	/**
	 * Three integers give an opaque RGB color and four give RGBA, such as "255,0,0,128"; an empty
	 * value gives null. A missing key or any other count keeps defVal, as do components outside
	 * 0..255, which make Color throw IllegalArgumentException.
	 */
	public Color getTagColor(String key, Color defVal)
	{
		Color value = defVal;
		final long[] values = getTagArrayLong(key, null);
		if (null != values)
		{
			try
			{
				if (0 == values.length)
					value = null; // Transparent
				else if (3 == values.length)
					value = new Color((int)values[0], (int)values[1], (int)values[2]);
				else if (4 == values.length)
					value = new Color((int)values[0], (int)values[1], (int)values[2], (int)values[3]);
			}
			catch (IllegalArgumentException e)
			{
			}
			catch (Throwable t)
			{
				traceErrInter(t);
			}
		}
		return value;
	}

	/**
	 * Two integers give width and height, such as "640,480". An empty value gives null; any other
	 * count keeps defVal.
	 */
	public Dimension getTagSize(String key, Dimension defVal)
	{
		Dimension value = defVal;
		final long[] values = getTagArrayLong(key, null);
		if (null != values)
		{
			if (0 == values.length)
				value = null; // null size
			else if (2 == values.length)
				value = new Dimension((int)values[0], (int)values[1]);
		}
		return value;
	}

	/**
	 * Four integers, in x, y, width, height order.
	 */
	public Rectangle getTagRect(String key, Rectangle defVal)
	{
		Rectangle value = defVal;
		final long[] values = getTagArrayLong(key, null);
		if (null != values)
		{
			if (0 == values.length)
				value = null; // null size
			else if (4 == values.length)
				value = new Rectangle(
					(int)values[0], (int)values[1],
					(int)values[2], (int)values[3]);
		}
		return value;
	}

	public final void traceInfo(String location, String message)
	{
		this.trace(LEVELS[INDEX_ALL], location, message, null);
	}
	
	public final void traceWarn(String location, String message)
	{
		this.trace(LEVELS[INDEX_WARNING], location, message, false, 2);
	}
		
	public final void traceWarnStack(String location, String message)
	{
		this.trace(LEVELS[INDEX_WARNING], location, message, true, 2);
	}

	public final void traceWarn(String location, String message, boolean stack)
	{
		this.trace(LEVELS[INDEX_WARNING], location, message, stack, 2);
	}

	public final void traceWarn(String location, String message, Throwable t)
	{
		this.trace(LEVELS[INDEX_WARNING], location, message, t);
	}

	public final void traceWarn(String location, Throwable t)
	{
		this.trace(LEVELS[INDEX_WARNING], location, null, t);
	}

	/**
	 * Errors include a stack dump of the call site by default.
	 */
	public final void traceErr(String location, String message)
	{
		this.trace(LEVELS[INDEX_SEVERE], location, message, true, 2);
	}
	
	public final void traceErrNoStack(String location, String message)
	{
		this.trace(LEVELS[INDEX_SEVERE], location, message, false, 2);
	}

	public final void traceErr(String location, String message, boolean stack)
	{
		this.trace(LEVELS[INDEX_SEVERE], location, message, stack, 2);
	}

	public final void traceErr(String location, String message, Throwable t)
	{
		this.trace(LEVELS[INDEX_SEVERE], location, message, t);
	}

	public final void traceErr(String location, Throwable t)
	{
		this.trace(LEVELS[INDEX_SEVERE], location, null, t);
	}
	
	/**
	 * With stack set, the ExceptionStackDump created here skips ignores frames. With 2, this
	 * method's frame and the public traceWarn or traceErr overload's frame are dropped, so the
	 * caller of that overload comes first.
	 */
	protected final void trace(Level level, String location,
		String message, boolean stack, int ignores)
	{
		this.trace(level,
			location,
			message,
			stack ? new ExceptionStackDump(ignores) : null);
	}
	
	protected final void trace(Level level, String location,
		String message, Throwable t)
	{
		// An empty or null location becomes Default, which counts as SEVERE unless it was
		// registered.
		if (null == location || location.length() <= 0)
			location = "Default";
		// A severe call with neither message nor throwable, such as traceErr(loc, (Throwable)
		// null), still records where it came from through a stack dump.
		if (null == t && null == message &&
			level.intValue() >= LEVELS[INDEX_SEVERE].intValue())
		{
			t = new ExceptionStackDump(2);
		}
		Logger logger = getLogger();
		// A null level, as LogManager.reset() leaves on named loggers, makes configure reinstall
		// the handlers and levels.
		if (null == logger.getLevel())
			configure(logger, null, logFileEnabled);
		// A record must pass both the logger's own level and the location's level.
		if (!logger.isLoggable(level))
			return;
		if (!isLocationEnabled(location, level))
			return;
		logger.log(createRecord(level, location, message, t));
		// Beeps only for records that were actually logged.
		if (level.intValue() >= levelIndicate.intValue() && levelIndicate != Level.OFF)
		    Toolkit.getDefaultToolkit().beep();
	}
	
	/**
	 * The parameters are the location and the calling thread's id, in that order, and the
	 * formatter can read them through getParameters().
	 */
	protected LogRecord createRecord(Level level, String location,
		String message, Throwable t)
	{
		final LogRecord record = new LogRecord(level, message);
		record.setThrown(t);
		record.setParameters(new Object[]{
			location,
			Thread.currentThread().getId()
		});
		return record;
	}
	
	/**
	 * Internal failures go to stderr with their stack trace, bypassing the logger.
	 */
	static final void traceErrInter(Throwable e)
	{
		System.err.println("LoggerEx error: " + e);
		e.printStackTrace();
	}
	
	private static final void reportError(String message)
	{
		System.err.println("LoggerEx error: " + message);
	}
	
	/**
	 * Only passes its constructor arguments to LevelSplitHandler.
	 */
	protected static class HandlerPrintStream extends LevelSplitHandler
	{
		public HandlerPrintStream(Level threshold, PrintStream printOut, PrintStream printErr)
			throws NullPointerException
		{
			super(threshold, printOut, printErr);
		}
	}
	
	/**
	 * Only passes the pattern to PatternFormatter.
	 */
	protected static class FormatterEx extends PatternFormatter
	{
		public FormatterEx(String pattern)
			throws IllegalArgumentException
		{
			super(pattern);
		}
	}
	
	/**
	 * Throwable used only to capture the call stack. Its printStackTrace prints just the "at"
	 * lines from elementSkip onward, with no header line, and a negative skip counts as 0.
	 */
	protected static class ExceptionStackDump extends Exception
	{
		protected final int elementSkip;
		public ExceptionStackDump(int ignores)
		{
			if (ignores > 0)
				elementSkip = ignores;
			else
				elementSkip = 0;
		}
		public void printStackTrace(PrintWriter writer)
		{
			final StackTraceElement[] elements = getStackTrace();
			for (int i = elementSkip; i < elements.length; ++i)
				writer.println("\tat " + elements[i]);
		}
		public void printStackTrace(PrintStream stream)
		{
			final StackTraceElement[] elements = getStackTrace();
			for (int i = elementSkip; i < elements.length; ++i)
				stream.println("\tat " + elements[i]);
		}
	}
}
