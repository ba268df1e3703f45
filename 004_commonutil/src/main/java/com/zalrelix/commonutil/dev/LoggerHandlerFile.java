package com.zalrelix.commonutil.dev;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;

/**
 * Log file handler writing to the given file, and rotating over count files of at most limit bytes
 * each: "cu.log.0" (the newest), "cu.log.1", ... The folder of the file is created if missing.
 */
public class LoggerHandlerFile extends FileHandler
{
	public LoggerHandlerFile(File file, int limit, int count)
		throws IOException, SecurityException
	{
		super(pattern(file, count), limit, count, false);
	}

	/**
	 * FileHandler pattern of the file: '%' is escaped, and with more than one file the generation
	 * number "%g" is appended.
	 */
	private static String pattern(File file, int count)
	{
		final File folder = file.getAbsoluteFile().getParentFile();
		if (null != folder && !folder.exists())
			folder.mkdirs();
		final String path = file.getPath().replace("%", "%%");
		return count > 1 ? path + ".%g" : path;
	}
}
