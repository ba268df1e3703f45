/*
 * Detects the host operating system once, when the class loads, and offers simple tests on the
 * result. The static block reads os.name, keeps its first three characters in lower case and maps
 * them to one of the OS_TYPE constants stored in osType. Every method below compares against
 * osType.
 */
package qnext.external.services.file.com;

public class SystemUtil
{
	private static int osType=0;
	private static final int OS_TYPE_UNKNOWN = 0;
	private static final int OS_TYPE_WINDOWS = 1;
	private static final int OS_TYPE_LINUX = 2;
	private static final int OS_TYPE_MAC = 3;
	private static final int OS_TYPE_UNIX = 4;


	static
		{
		String osName = "Unknown";

		try
				{
				osName = System.getProperty("os.name");
				}
		catch (Exception e)
				{
				System.err.println(e.toString());
				}
		String osnameLower = osName.toLowerCase();
		// For example, "Windows 10" gives "win" and "Mac OS X" gives "mac"; names with other
		// prefixes fall to OS_TYPE_UNKNOWN.
		String osNameshort = osnameLower.substring(0,Math.min(3,osName.length()));

		if(osNameshort.equalsIgnoreCase("win"))
				osType=OS_TYPE_WINDOWS;
		else if(osNameshort.equalsIgnoreCase("lin"))
				osType=OS_TYPE_LINUX;
		else if(osNameshort.equalsIgnoreCase("mac"))
				osType=OS_TYPE_MAC;
		else if(osNameshort.equalsIgnoreCase("uni"))
				osType=OS_TYPE_UNIX;
		else
				osType=OS_TYPE_UNKNOWN;

		}//static

	public static boolean isWindows()
		{
		if(OS_TYPE_WINDOWS==osType)
				return true;
		else
				return false;
		}//isWindows()

	public static boolean isLinux()
		{
		if(OS_TYPE_LINUX==osType)
				return true;
		else
				return false;
		}//isLinux()

	public static boolean isMac()
		{
		if (OS_TYPE_MAC==osType)
				return true;
		else
				return false;
		}//isMac()

	/**
	 * On Windows the path is matched by prefix against the windir environment variable, and on
	 * Linux against "//sys"; the match is case-sensitive.
	 */
	public static boolean isOSFolder(String pathSystem)
		{
		String osString = "Unnown";
		if(isWindows())
			{
			osString = System.getenv("windir");
			}
		else if(isLinux())
				osString = "//sys";
		if(pathSystem.startsWith(osString))
				return true;
		return false;
		}//isOSFolder()

	//** TODO: enhance file controller to use this flag */
	public static boolean fileNameIgnoreCase()
			{
			if(OS_TYPE_WINDOWS == osType)
					return true;
			else
					return false;
			}
 }
