package com.zalrelix.commonutil.dev;

/**
 * Short access to the logger of the common utilities, CommonUtilLogger.
 */
public final class CommonUtilLog
{
	private CommonUtilLog()
	{
	}

	public static ILogger getLogger()
	{
		return CommonUtilLogger.getInstance();
	}
}
