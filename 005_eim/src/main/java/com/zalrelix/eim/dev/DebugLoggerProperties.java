package com.zalrelix.eim.dev;

import com.zalrelix.commonutil.dev.LoggerEx;

import qnext.services.api.DebugPropertyFile;

/**
 * Reads logger tags from a DebugPropertyFile named from the lowercased prefix plus "_dev". For
 * example, prefix "EIM" gives "eim_dev".
 */
final class DebugLoggerProperties implements LoggerEx.ILoggerProperties
{
	protected final String prefix;
	private DebugPropertyFile propertyFile = null;
	public DebugLoggerProperties(final String prefix)
	{
		if (null == prefix)
		{
			throw (new NullPointerException("prefix"));
		}
		this.prefix = prefix;

		// Any failure leaves propertyFile null, and getTag then returns null for every tag.
		try
		{
			final String filename = prefix.toLowerCase() + "_dev";
			propertyFile = new DebugPropertyFile(filename);
		}
		catch (Throwable t)
		{
			// Catch. To get root cause, if any exception
			// happens here. This class cannot throw exception.
			System.err.println("Cannot create core debug properties "
				+ prefix + ": " + t);
		}
	}
	/**
	 * Returns null instead of throwing when the file is unavailable or the lookup fails.
	 */
	public String getTag(final String tagName)
	{
		if (null != propertyFile)
		{
			try
			{
				return propertyFile.getProperty(tagName);
			}
			catch (Throwable t)
			{
				// Catch. To get root cause, if any exception
				// happens here. This class cannot throw exception.
				System.err.println("Cannot get property of  "
					+ prefix + ": " + t);
			}
		}
		return null;
	}
}

//EOF
