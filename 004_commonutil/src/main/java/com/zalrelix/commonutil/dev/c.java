package com.zalrelix.commonutil.dev;

/**
 * Short access to the logger of the common utilities, CommonUtilLogger.
 */
public final class c
{
	private c()
	{
	}

	public static ILogger if_()
	{
		return CommonUtilLogger.getInstance();
	}
}
