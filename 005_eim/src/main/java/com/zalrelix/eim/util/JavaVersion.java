package com.zalrelix.eim.util;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;

import java.util.StringTokenizer;

/**
 * Java JDK version detector. Program can use it when some library is only
 * available for newer JDK version.
 */
public final class JavaVersion
{
	/*-- Constants. ----------------------------------------*/

	/** Locking for this class on all load methods. */
	private static final Object LOCK = new Object();
	
	/*-- Members. ------------------------------------------*/

	private static int[] VERSION_PARTS = null;

	/*-- Constructor. --------------------------------------*/
	
	private JavaVersion()
	{
	}
	
	/*-- Private methods. ----------------------------------*/

	private static void parseVersion()
	{
		synchronized(LOCK)
		{
			// The version is parsed once and cached. The lock ensures that concurrent first calls
			// parse it only once and see the stored array.
			if(null != VERSION_PARTS) return;
			// read java version
			String str = null;
			try
			{
				str = System.getProperty("java.version");
			}
			catch(Exception ex)
			{
				EIMLogger.getInstance().traceErrError(LogModule.GLOBAL, ex);
				// If reading the property throws, for example a SecurityException, the version
				// falls back to {1,0,0,0}.
				VERSION_PARTS = new int[]{1,0,0,0};
				return;
			}
			// parse to integers, parts that are not numbers stay 0
			{
				// For example, "1.6.0_20" becomes {1,6,0,20}, and "1.7.0-ea" becomes {1,7,0,0}
				// because the non-numeric token stays 0.
				StringTokenizer st = new StringTokenizer(str, "._-");
				int n = st.countTokens();
				VERSION_PARTS = new int[n];
				for(int i = 0; i < n; ++i)
				{
					String str1 = st.nextToken();
					try
					{
						VERSION_PARTS[i] = Integer.parseInt(str1);
					}
					catch(NumberFormatException ex)
					{
					}
				}
			}
		}
	}

	/*-- Public static methods. ----------------------------*/

	/**
	 * Compares the running JDK version with the given version.
	 * @param version array of integers that represent the JDK version
	 * @return result of comparing the running JDK version parts with <code>version</code>
	 * @throws NullPointerException when <code>version</code> is null
	 * @throws IllegalArgumentException when <code>version</code> is invalid
	 */
	public static final int isAtLeast(int[] version)
	throws NullPointerException, IllegalArgumentException
	{
		parseVersion();
		// parseVersion assigns VERSION_PARTS on every normal return, so it is set here. The
		// meaning of the result comes from compareIntArrays.
		return EIMCollectionUtil.compareIntArrays(VERSION_PARTS, version);
	}
}
