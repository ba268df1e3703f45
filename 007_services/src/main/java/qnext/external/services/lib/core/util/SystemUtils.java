package qnext.external.services.lib.core.util;

/**
 * Facts of the system the program runs on.
 */
public final class SystemUtils
{
	private SystemUtils()
	{
	}

	/**
	 * The folder that the program's native libraries are installed in: the program's folder,
	 * which it is started from. Libraries not there are looked up on the library path.
	 */
	public static String getLibraryPath()
	{
		return System.getProperty("user.dir");
	}
}
