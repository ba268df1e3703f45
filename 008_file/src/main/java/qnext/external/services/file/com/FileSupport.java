/*
 * Static helpers for a file browser that turn paths and files into display names, forward-slash
 * paths, names and extensions, tooltip text and width-fitted labels, and that escape and unescape
 * text. Most path helpers first pass their input through normalize, so they work on '/' separators
 * whatever the platform. Two fingerprints share computeEntryHash: one sums it over a list of
 * FolderVirtual entries and one gives it for a single local File. Shortcut and traversal checks
 * differ between Windows and other systems, and the font helpers back the ellipsis truncation in
 * getDotsString.
 */
package qnext.external.services.file.com;

import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Time;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

import sun.awt.shell.ShellFolder;

public class FileSupport
{
	public static final String	LINUX_ROOT_NAME			= "File System";
	
	/**
	 * Characters that isLegalFileName rejects and replaceBadFileNameChars deletes; each is matched
	 * as a literal substring.
	 */
	private static final String[]	illegalNameChars			= {"/", "\\", ":", "*", "?", "<", ">", "|"};
	/**
	 * Suffixes isShortcut treats as Windows shortcuts, matched at the end of the path with case
	 * sensitivity taken from fileNameIgnoreCase.
	 */
	private static final String[]	shortcutExtensions			= {".lnk", ".pif", ".url"};
	
	// characters at or above this value are written as \\uXXXX escapes
	private static final int		BYTE_CONVERSION_BREAK		= 160;
	
	/**
	 * Obtained once at class load and shared by every call to isTraversable.
	 */
	private static final transient FileSystemView		fileSystemView				= FileSystemView.getFileSystemView ();
	/**
	 * Read once at class load; it decides whether shortcut suffixes match regardless of case.
	 */
	private static final transient boolean				fileNameIgnoreCase			= SystemUtil.fileNameIgnoreCase ();
	
	/**
	 * Prefers the shell's display name when the file is a ShellFolder; a lookup that throws, or
	 * yields null or an empty name, falls through to a name built from the File itself, and in
	 * both paths a bare "/" becomes LINUX_ROOT_NAME.
	 */
	public static String getSystemDisplayName (File f)
	{
		String displayName = null;

		try
		{
			if (f instanceof ShellFolder)
			{
				ShellFolder shellFolder = ShellFolder.getShellFolder (f);
				displayName = shellFolder.getDisplayName ();
			}
		}
		catch (FileNotFoundException e)    { }			// ignore
		catch (InternalError e)            { }			// ignore
		
		if (displayName != null)
		{
			if (displayName.equals ("/"))         { displayName = LINUX_ROOT_NAME; }
			if (displayName.length () > 0)        { return displayName; }
		}
		
					 										// default
		String name = f.getName ();
		// Roots have an empty name, so the full path is used instead: a File for "C:\" yields
		// "C:\", which the next step turns into "C:/".
		if (name.length () < 1)    { name = f.getPath (); }
		
		// Single-character names are left as they are; only longer names have backslashes turned
		// into slashes.
		if (name.length () > 1)    { name = name.replace ("\\", "/"); }
		if (name.equals ("/"))     { name = LINUX_ROOT_NAME; }
			
		return name;
	}
	
	/**
	 * Compares the string exactly, case included, with each root's absolute path, so the caller
	 * must pass the path in the same form File.listRoots reports, trailing separator included.
	 */
	public static boolean isRoot (String path)
	{
		File roots[] = File.listRoots ();
		for (int i = 0; i < roots.length; i++)
		{
			if (path.equals (roots[i].getAbsolutePath ()))    { return true; }
		}
		
		return false;
	}
	
	/**
	 * Applies each substrs[i] to repls[i] pair in turn on the output of the previous pair, so a
	 * later pair can rewrite text produced by an earlier one. repls must be at least as long as
	 * substrs; null or empty search strings are skipped, a null replacement deletes, and the loop
	 * stops early once the text is empty.
	 */
	public static String replaceAll (String str,
	                                 String[] substrs,
	                                 String[] repls)
	{
		String out = str;
		for (int i = 0; (i < substrs.length) && (out.length () > 0); ++i)
		{
			String substr = substrs[i];
			String repl = repls[i];
			String in = out;

			int    inLength    = in.length ();
			
			if ((substr == null) || (substr.length () == 0))    { continue; }
			int    substrLength = substr.length ();

			if (repl == null)    { repl = ""; }
			int    replLength  = repl.length ();
			int    buffer      = inLength;

			// When the lengths differ, occurrences are counted first to size the buffer exactly:
			// "aXbX" with "X" to "YY" has 2 hits, so 4 - 2 * (1 - 2) = 6 chars. No hits means the
			// pair is skipped.
			if (substrLength != replLength)
			{
				int cn = 0;
				for (int k = 0; (k = in.indexOf (substr, k))!= -1; k += substrLength)
				{
					++cn;
				}
				if (cn == 0)    { continue; }
				
				buffer = inLength - (cn * (substrLength - replLength));
			}
			
			// Copies the text before each match plus the replacement, then the tail after the last
			// match; matches never overlap because each search resumes past the previous one.
			int    k     = 0;
			int    m     = in.indexOf (substr, k);
			if (m == -1)        { continue; }

			StringBuffer sb = new StringBuffer (buffer);
			while (m != -1)
			{
				sb.append (in.substring (k, m));
				sb.append (repl);
				k = m + substrLength;
				m = in.indexOf (substr, k);
			}
			sb.append (in.substring (k, inLength));
			out = sb.toString ();
		}
		
		return out;
	}
	
	public static String escapeXmlString (String str)
	{
		if (str == null)    { str = ""; }
		StringBuffer sb = new StringBuffer ();
		int          sl = str.length ();
		boolean      needsEscaping = false;

		// This first pass only detects whether escaping is needed, so a string with nothing to
		// escape is returned as the same instance without building a copy.
		for (int i = 0; i < sl; i++)
		{
			if (BYTE_CONVERSION_BREAK <= ((0x0000ffff & (int)str.charAt (i))))    { needsEscaping = true; }
		}
		
		if (!needsEscaping) { return str; }

		for (int i = 0; i < sl; i++)
		{
			char c = str.charAt (i);
			int val;

			if (BYTE_CONVERSION_BREAK > (val = (0x0000ffff & (int)c)))
			{
				sb.append (c);
			} else
			{
				String tmpStr = Integer.toHexString (val);
				while (tmpStr.length () < 4)
				{
					tmpStr = "0" + tmpStr;
				}
				sb.append ("\\u").append (tmpStr);
			}
		}
		return sb.toString ();
	}
	
	/**
	 * Collects every match of regex in text, compiled with MULTILINE and DOTALL: slot 0 holds the
	 * match count as a Float and slot i a List of what group i captured in each match, in order,
	 * with null where the group took no part. Any failure, including a bad pattern, yields null.
	 */
	private static Object[] matchGroups (String text,
	                                     String regex)
	{
		int groups;
		Pattern pattern;

		try
		{
			pattern = Pattern.compile (
			              regex,
			              Pattern.MULTILINE | Pattern.DOTALL);

			Matcher matcher = pattern.matcher (text);
			Object[] results = new Object[matcher.groupCount () + 1];

			for (int i = 1; i <= matcher.groupCount (); ++i)
			{
				results[i] = new ArrayList ();
			}

			groups = 0;

			while (matcher.find ())
			{
				groups++;
				for (int i = 1; i <= matcher.groupCount (); ++i)
				{
					((List)results[i]).add (matcher.group (i));
				}
			}

			results[0] = new Float (groups);
			return results;
		}
		catch (PatternSyntaxException e)
						{ return null; }
		catch (Exception e)
						{ return null; }
	}
	
	public static String replaceReferences (String text)
	{
		if (text == null)    { text = null; }
		else
		{
			String pass1;
			String pass2;
			
			pass1 = text.replace     ("&nbsp;",    " ");
			pass2 = pass1.replace    ("&quot;",   "\"");
			pass1 = pass2.replace    ("&lt;",      "<");
			pass2 = pass1.replace    ("&gt;",      ">");
			// &amp; is decoded last, so "&amp;lt;" ends as "&lt;" rather than "<".
			pass1 = pass2.replace    ("&amp;",     "&");

			text = pass1;

			StringBuffer out = new StringBuffer (text);
			Object[]  matches;

			int       gn  = 0;
			String    ge  = "(&#([^;]+);)";

			// Group 1 is the whole reference such as "&#65;" and group 2 its body such as "65".
			matches = matchGroups (text, ge);

			gn = ((Float) matches[0]).intValue ();;

			ArrayList ms  = (ArrayList) matches[1];
			ArrayList us  = (ArrayList) matches[2];

			for (int i = 0; i < gn; i++)
			{
				String g  = (String) ms.get (i);
				String u  = (String) us.get (i);

				int    c  = 0;

				// A leading "x" means hex, so "&#x41;" and "&#65;" give the same char. A
				// non-numeric body throws NumberFormatException to the caller. The (char) cast
				// keeps only the low 16 bits.
				if (u.startsWith ("x"))
						 c  = Integer.parseInt (u = u.substring (1), 16);
				else     c  = Integer.parseInt (u, 10);

				int    oe = -1;
				int    os = 0;

				// Every remaining copy of this reference is replaced, so when the same reference
				// appears again at a later index, nothing is left for it to replace.
				while ((os = out.indexOf (g)) != oe)
						 out.replace (os, os + g.length (), String.valueOf ((char) c));
			}

			text = out.toString ();
		}

		String out;
		out = decodeUnicodeEscapes (text);
		return out;
	}
	
	private static String decodeUnicodeEscapes (String str)
	{
		if (str == null)    { return null; }

		StringBuffer out = new StringBuffer (str);
		Object[]  matches;
		int       gn  = 0;
		String    ge  = "(\\\\u([0-9a-fA-F]{4}+))";

		matches = matchGroups (str, ge);

		gn = ((Float) matches[0]).intValue ();;

		ArrayList ms  = (ArrayList) matches[1];
		ArrayList us  = (ArrayList) matches[2];
			
		for (int i = 0; i < gn; i++)
		{
			String g  = (String) ms.get (i);
			String u  = (String) us.get (i);

			int    c  = Integer.parseInt (u, 16);
			int    oe = -1;
			int    os = out.indexOf (g);

			while (os != oe)
			{
					 out.replace (os, os + g.length (), String.valueOf ((char)c));
					 os = out.indexOf (g);
			}
		}

		return out.toString ();
	}
	
	/**
	 * On Windows the answer rests only on the path suffix, without touching the disk; elsewhere
	 * the file must exist and the shell must report it as a link, and any exception counts as not
	 * a shortcut.
	 */
	private static boolean isShortcut (File file)
	{
		if (SystemUtil.isWindows ())
		{
			int pathLength = 0;
			String path = file.getPath ();
			// A path of four chars or fewer has no room for a name before a four-char suffix, so
			// it is never a shortcut.
			if ((pathLength = path.length ()) <= 4)    { return false; }
			
			String[] exts       = shortcutExtensions;
			boolean  i            = fileNameIgnoreCase;
			String[] extensions   = exts;
			String   s            = path;
			int      sl          = path.length ();
			int      index       = -1;
			for (int e = 0; e < extensions.length; ++e)
			{
				String ext = extensions[e];
				int extLength = ext.length ();
				if ((extLength <= sl) && (s.regionMatches (i, sl - extLength, ext, 0, extLength)))
				{
					index = e;
					break;
				}
			}
			if (index != -1)    { return true; }
		} else
		{
			try
			{
				if (! file.exists ())    { return false; }
				ShellFolder sf;
				return ((sf = ShellFolder.getShellFolder (file)).isLink ());
			}
			catch (SecurityException e)    { /* pass-through */ }
			catch (Exception exc)          { /* pass-through */ }
		}
		return false;
	}
	
	/**
	 * A Windows shortcut is reported as not traversable even when it points to a folder; otherwise
	 * FileSystemView decides, and any exception yields false.
	 */
	public static boolean isTraversable (File f)
	{
		boolean traversable = false;

		try
		{
			if (SystemUtil.isWindows () && isShortcut (f))
			{
				traversable = false;
			} else
			{
				traversable = fileSystemView.isTraversable (f);
			}
		}
		catch (SecurityException e)    { /* pass-through */ }
		catch (Exception exc)          { /* pass-through */ }
		
		return traversable;
	}
	
	/**
	 * Keeps everything up to and including the last '/': "C:/dir/a.txt" gives "C:/dir/", and a
	 * path with no slash is returned whole.
	 */
	public static String stripPath (String path)
	{
		path = normalize (path);
		
		int pos = path.lastIndexOf ('/');
		
		return (pos < 0) ?
			path :
			path.substring (0, pos + 1);
	}
	
	/**
	 * Removes the directory part found by stripPath, so "C:/dir/a.txt" gives "a.txt". When nothing
	 * is left, as for "C:/dir/" or the slash-free "a", it returns that directory part with a
	 * backslash appended: "C:/dir/\" or "a\".
	 */
	public static String getNameFromPath (String path)
	{
		path = normalize (path);
		
		String init    = stripPath (path);
		String newPath = path.replace (init, "");
		
		if (newPath.length () <= 0)
		{
			return init + "\\";
		}
		
		return newPath;
	}
	
	/**
	 * Only one trailing '/' is dropped, after normalizing: "a\b\" becomes "a/b".
	 */
	public static String deleteLastSlash (String str)
	{
		str = normalize (str);
		
		String name = str.endsWith ("/") ?
			str.substring (0, str.length () - 1) :
			str;

		return name;
	}
	
	/**
	 * Falls back to the word "File", which formatToolTipText shows as the type; getExtension falls
	 * back to "" instead.
	 */
	public static String getFileExtension (String fileName)
	{
		fileName = FileTools.getExtension (fileName);

		return ((fileName == null) ?
			"File" :
			fileName);
	}
	
	public static String getExtension (String fileName)
	{
		fileName = FileTools.getExtension (fileName);

		return ((fileName == null) ?
			"" :
			fileName);
	}
	
	/**
	 * Turns every backslash into '/' and maps null to "". On Windows a single leading slash is
	 * doubled, so "\server\share" becomes "//server/share", while a path already starting with
	 * "//" is left as it is.
	 */
	public static String normalize (String str)
	{
		if (str == null)    { return ""; }
		str = str.replace ('\\', '/');

		if (SystemUtil.isWindows ())
		{
			if ((str.startsWith ("/")) &&
				(! str.startsWith ("//")))
			{
				str = "/" + str;
			}
		}
		
		return str;
	}
	
	/**
	 * Sums computeEntryHash over the elements that are files or folders and whose system path
	 * exists locally and is not hidden; other elements add nothing and an empty list gives 0.
	 * Every element must be a FolderVirtual or the cast throws.
	 */
	public static long toHash (Vector filelist)
	{
		long result = 0;
		
		for (int i = 0; i < filelist.size (); i++)
		{
			FolderVirtual f = (FolderVirtual) filelist.get (i);
			if ((f.isFile () || f.isFolder ()) && isRemoteFile (new File (f.getPathSystem ())))
			{
				result += computeEntryHash (f.getPathSystem (),
											f.getFileDate (),
				                            f.getFileSize ());
			}
		}
		
		return result;
	}
	
	/**
	 * The path is made absolute and normalized before its chars are summed with the modification
	 * time and length.
	 */
	public static long toHash (File f)
	{
		return computeEntryHash (normalize (f.getAbsolutePath ()),
		                         f.lastModified(),
		                         f.length ());
	}
	
	/**
	 * Only the file name is upper-cased, so name must already be upper case for the match to
	 * ignore case; an empty name matches every file.
	 */
	public static boolean isSearchedName (File f,
	                                      String name)
	{
		String fName = f.getName ().toUpperCase ();
		
		if (fName.indexOf (name) >= 0)    { return true; }
		return false;
	}
	
	/**
	 * Adds the path's char sum to the date and size: path "ab" (97 + 98 = 195), date 1000 and size
	 * 10 give 1205. A null path contributes 0.
	 */
	private static long computeEntryHash (String filePath, long date, long size)
	{
		long pathValue = (filePath == null) ?
			0 :
			computeStringValue (normalize (filePath));

		return pathValue + date + size;
	}
	
	private static long computeStringValue (String aName)
	{
		// The sum is kept in an int, so for very long paths it wraps around before being widened
		// to long.
		int value = 0;
		
		char[] nameChars = aName.toCharArray ();
		
		for (int i = 0; i < nameChars.length; ++i)
		{
			value += nameChars[i];
		}
		
		return value;
	}
	
	/**
	 * True only for a file that exists and is not hidden; any exception while checking, such as a
	 * SecurityException, counts as false.
	 */
	public static boolean isRemoteFile (File file)
	{
		try
		{
			if (! file.exists ()) { return false; }
			if (file.isHidden ()) { return false; }
		}
		catch (SecurityException e)       { return false; }
		catch (Exception exc)             { return false; }
		
		return true;
	}
	    
	/**
	 * The first matching case wins: a back folder gives the parent-directory label, fromFTPSetting
	 * gives just the system path, a search folder gives the search-result label, files give name,
	 * type, size and modified time on separate lines, folders give name and date, and removed
	 * entries get an extra removed line. Anything else yields "".
	 */
	public static String formatToolTipText (FolderVirtual ff,
	                                        IND strings,
	                                        boolean fromFTPSetting)
	{
		if (ff.isBackFolder ())              { return strings.IDS_FTP_PARENT_DIRECTORY; }

		String size        = Toolbox.bytesToDisplay   (ff.getFileSize (),
		                                               strings.sB,
		                                               strings.sKB,
		                                               strings.sMB);
		String name        = ff.getVirtualName ();
		// The same millisecond value is shown as a locale date followed by a locale time.
		java.sql.Time time = new Time (ff.getFileDate ());
		java.sql.Date date = new java.sql.Date (ff.getFileDate ());
		String sdate       = DateFormat.getDateInstance ().format       (date);
		String stime       = DateFormat.getTimeInstance ().format       (time);
		String sAll        = sdate + " " + stime;

		String result = "";

		if (fromFTPSetting)      { result += ff.getPathSystem (); }
		else if (ff.isSearchFolder ())
		                         { result = strings.IDS_FTP_SEARCH_RESULT; }
		else if (ff.isFile () ||
				 ff.isRemovedFile ())
		{
			result = FileSupport.deleteLastSlash (ff.getVirtualName ()) + "\n" +
					 strings.IDS_FTP_TYPE + ": "          +
					 getFileExtension (name)              + "\n" +
					 strings.IDS_FTP_SIZE + ": "          + size + "\n" +
					 strings.IDS_FTP_DATE_MODIFIED + ": " + sAll;
			if (ff.isRemovedFile ())
				   result += "\n" + strings.IDS_FTP_REMOVED;
		} else if (ff.isFolder () ||
			       ff.isRemovedFolder ())
		{
			result = FileSupport.deleteLastSlash (ff.getVirtualName ()) + "\n" +
					 strings.IDS_FTP_DATE_CREATED + ": " + sAll;
			if (ff.isRemovedFolder ())
				   result += "\n" + strings.IDS_FTP_REMOVED;
		}

		return result;
	}
	
	/**
	 * False when name contains any of illegalNameChars; name must not be null.
	 */
	public static boolean isLegalFileName (String name)
	{
		for (int i = 0; i < illegalNameChars.length; i++)
		{
			if (name.indexOf (illegalNameChars[i]) >= 0)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Deletes each illegal char rather than substituting one: "a:b?.txt" becomes "ab.txt".
	 */
	public static String replaceBadFileNameChars (String name)
	{
		for (int i = 0; i < illegalNameChars.length; i++)
		{
			name = name.replace (illegalNameChars[i], "");
		}
		
		return name;
	}
	
	/**
	 * Measures c's font through the parent's Graphics when one is available, after
	 * Skin.prepareGraphics, and disposes that Graphics in the finally block; otherwise c measures
	 * its own font.
	 */
	public static FontMetrics getFontMetrics (Component parent, Component c)
	{
		Graphics g = null;

		FontMetrics m;
		try
		{
			if ((g = parent.getGraphics ()) != null)
			{
				com.zalrelix.skin.Skin.prepareGraphics (g);
				m = g.getFontMetrics (c.getFont ());
			} else
			{
				m = c.getFontMetrics (c.getFont ());
			}
		}
		finally
		{
				if (g != null)    { g.dispose (); }
		}

		return m;
	}
	
	public static int getTextWidth (Component parent,
	                                Component toolTip,
	                                String text)
	{
		FontMetrics fm = getFontMetrics (parent, toolTip);

		return SwingUtilities.computeStringWidth (fm, text);
	}
	
	/**
	 * Returns text unchanged when it fits in length pixels; otherwise it grows a prefix one char
	 * at a time, stops at the first prefix whose width plus the width of "..." exceeds length, and
	 * returns that prefix minus its last char followed by "...". With length 50 and dots 10 px
	 * wide, the result is the prefix of at most 40 px plus the dots.
	 */
	public static String getDotsString (Component parent,
	                                    Component toolTip,
	                                    String text,
	                                    int length)
	{
		String dotsString = "";
		String endText = "...";

		int textLength     = getTextWidth (parent,
		                                   toolTip,
		                                   text);

		if (textLength <= length)    { return text; }

		FontMetrics fm = getFontMetrics (parent, toolTip);

		int dotsLen = SwingUtilities.computeStringWidth   (fm, endText);

		// The loop always ends through the break, because the full text is already known to be
		// wider than length.
		for (int i = 0; i < text.length (); i++)
		{
			dotsString += text.substring (i, i + 1);
			int sl = SwingUtilities.computeStringWidth (fm, dotsString);
				
			if ((sl + dotsLen) > length)
			{
				dotsString = text.substring (0, i) + endText;
				break;
			}
		}
		
		return dotsString;
	}
	
	/**
	 * Ignores the first two chars and checks whether the rest begins with LINUX_ROOT_NAME, so
	 * "//File System/home" gives true; strings shorter than two chars give false.
	 */
	public static boolean isStartFromLinuxRoot (String currentFolder)
	{
		if (currentFolder.length () < 2)    { return false; }
		String s = currentFolder.substring (2); 

		if (s.startsWith (FileSupport.LINUX_ROOT_NAME)) { return true; }
		return false;
	}
}
