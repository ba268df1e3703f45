/*
 * Serves a browser-based file-share client over HTTP. handle turns a connection into a request and
 * answers it in one of three ways. The root gets the bundled home page. Listed bundled HTML,
 * script and style resources are returned after their import markers and template keys are
 * expanded. Anything else goes to sendFile as a virtual file path, or to dispatchCommand as an
 * operation code. The commands list a folder, search names, total a folder's size, or download
 * files, either directly or as a zip read from a pipe that a background thread fills. Listing and
 * search replies are script calls wrapped in a checked callback name and built through instance
 * fields (output, firstEntry, entryCount, path prefixes, totalSize), which the synchronized handle
 * keeps to one request at a time.
 */
package qnext.external.services.file.wserver;

import com.zalrelix.filescan.FileEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Time;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qnext.client.http.HTTPConnect;
import qnext.external.services.file.FileCollectionIterateEx;
import qnext.external.services.file.FileShareService;
import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FolderVirtual;
import qnext.services.api.BaseAPI;
import qnext.services.api.CommonAPI;
import qnext.services.api.ResourceAPI;

final class WebFileHandler
{

	/**
	 * Characters that toValidFileName swaps for the replacement character; the trailing 0 entry
	 * makes it replace NUL characters too.
	 */
	static final char INVALID_FILE_CHARS[] = { '/', '\\', ':', '*', '?', '"', '<', '>', '|', 0 };
	/**
	 * Matches markers such as %IMPORT(part.html)%; group 1 is the resource name, which may not
	 * contain %, ( or ).
	 */
	private static final Pattern IMPORT_PATTERN = Pattern.compile("%IMPORT\\(([^%()]*)\\)%");
	/**
	 * Matches an id, widgetId or connectId attribute with a quoted value; group 1 is the attribute
	 * name, group 2 the opening quote, and the \2 backreference makes the same quote close it, so
	 * group 3 is the value.
	 */
	private static final Pattern ATTRIBUTE_PATTERN =
	Pattern.compile("(id|widgetId|connectId)=([\"|'])([^\"']*)\\2", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches HTML_TEXT('file.html') in a script; group 1 is the file whose HTML is inlined as a
	 * string literal.
	 */
	private static final Pattern HTML_TEXT_PATTERN = Pattern.compile("HTML_TEXT\\('([^%()'\"]*)'\\)");
	/**
	 * Matches a whole QNEXT_IMPORT('file.js'); statement, semicolon included, so the replacement
	 * takes the statement's place.
	 */
	private static final Pattern QNEXT_IMPORT_PATTERN = Pattern.compile("QNEXT_IMPORT\\('([^%()'\"]*)'\\);");
	/**
	 * Matches url(...) in CSS with or without quotes; group 1 is the bare reference, so the
	 * rewritten url() carries no quotes.
	 */
	private static final Pattern CSS_URL_PATTERN = Pattern.compile("url\\(['\"]*([^%()'\"]*)['\"]*\\)");
	/**
	 * Accepts only a dotted chain of script identifiers such as app.view.onList, because the
	 * callback name is written verbatim in front of the reply data.
	 */
	private static final Pattern CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
	/**
	 * Compiled on first use by escapeQuotes rather than at class load.
	 */
	private static Pattern QUOTE_PATTERN;
	private static Pattern BACKSLASH_PATTERN;

	/**
	 * Keys replaced by fillTemplate, position by position, with its value array; the first two map
	 * to themselves, so those lines stay as they are.
	 */
	private static final String[] TEMPLATE_KEYS = { "isDEBUG = false;", "TRACE_MODE = 'none';", "%TITLE_SERVICE%", "%ZONE_NAME%", "%URL_HELP%", "%QNEXT_SERVICE_ID_PREFIX%" };

	/**
	 * The only resource names handle serves from the bundled resources for method 3; the set is
	 * filled once in the constructor and only read afterwards.
	 */
	private final Set allowedFiles;
	private final CommonAPI commonAPI;
	private final FolderVirtual rootFolder;

	// for searching files
	private String searchKeyword;
	/**
	 * Set by searchFiles for a search below the root; appendSearchResult cuts basePathPrefix off a
	 * found path and, when the share cannot map the path itself, appends the rest to
	 * remotePathPrefix.
	 */
	private String basePathPrefix, remotePathPrefix;
	/**
	 * Entries written to the current reply; listing and search stop adding once it passes 64000.
	 */
	private int entryCount;
	/**
	 * Points at the caller's reply buffer during a search, so the recursive search methods can
	 * append without passing it down.
	 */
	private StringBuffer output;
	/**
	 * True until the first entry is written, so commas go only between entries.
	 */
	private boolean firstEntry;
	private FileShareService fileShareService;

	/**
	 * Running total for sumFileSizes; the folder-properties command sets it to 0 before each sum.
	 */
	private long totalSize = 0;

	public WebFileHandler(FileShareService service, CommonAPI aCommonAPI, FolderVirtual aRootFolder)
	{
		fileShareService = service;
		commonAPI = aCommonAPI;
		rootFolder = aRootFolder;
		allowedFiles = new HashSet();
		allowedFiles.add("index.html");
		allowedFiles.add("content.html");
		allowedFiles.add("embed.js");
		allowedFiles.add("common_ex.css");
	}

	/**
	 * Turns missing text into a null reply, which handle tests to fall through to other handling.
	 */
	private static HttpResponder newReply(String text, int fileType)
	{
		return text == null ? null : new HttpResponder(fileType, text);
	}

	/**
	 * Tries the URLHFS setting, then URLQC; an absent or malformed value falls back to a fixed
	 * default, and fillTemplate calls toExternalForm on the result without a null check.
	 */
	private static URL getHelpUrl(BaseAPI api)
	{
		String urlStr = api.getURL("URLHFS");
		if (urlStr == null)
			urlStr = api.getURL("URLQC");
		URL url = null;

		if (urlStr != null)
		{
			try
			{
				url = new URL(urlStr);
			}
			catch (MalformedURLException e)
			{
			}
		}

		if (url == null)
		{
			try
			{
				url = new URL("http://help.example");
			}
			catch (MalformedURLException e)
			{
			}
		}

		return url;
	}

	private String fillTemplate(String template)
	{
		// Title and zone name are XML-escaped before they are put into the page text.
		String title = FileSupport.escapeXmlString("File Zone");
		String zoneName = FileSupport.escapeXmlString(commonAPI.getZoneName());
		URL url = getHelpUrl(commonAPI);
		template = FileSupport.replaceAll(template, TEMPLATE_KEYS, new String[] { "isDEBUG = false;", "TRACE_MODE = 'none';", title, zoneName, url.toExternalForm(), "QnextFile" });

		return template;
	}

	/**
	 * Recursive: each %IMPORT(x)% is replaced by x read the same way, so nested imports expand
	 * depth-first and every level gets its template keys filled.
	 */
	private String readHtmlWithImports(FTRequest ftRequest, String fileName)
	{
		String html = ResourceAPI.readHTML(FileShareService.class, fileName);
		if (html != null)
		{
			Matcher m = IMPORT_PATTERN.matcher(html);
			// The matcher keeps scanning the text as first read while replacements go into html,
			// so only this file's own markers are found here; markers inside imported text were
			// already expanded by the recursive call.
			while (m.find())
			{
				html = html.replace(m.group(0), readHtmlWithImports(ftRequest, m.group(1)));
			}
		}

		if (html != null)
		{
			html = fillTemplate(html);
		}

		return html;
	}

	/**
	 * Fills template keys first, then inlines QNEXT_IMPORT statements recursively, then turns each
	 * HTML_TEXT call into a single-quoted string literal holding the expanded HTML.
	 */
	private String readScriptWithImports(FTRequest ftRequest, String fileName)
	{
		String script = ResourceAPI.readHTML(FileShareService.class, fileName);
		if (script == null)
			return null;

		script = fillTemplate(script);
		Matcher m = QNEXT_IMPORT_PATTERN.matcher(script);
		while (m.find())
		{
			script = script.replace(m.group(0), readScriptWithImports(ftRequest, m.group(1)));
		}
		m = HTML_TEXT_PATTERN.matcher(script);
		while (m.find())
		{
			String fileName2 = m.group(1);
			String sourceHtml = readHtmlWithImports(ftRequest, fileName2);
			// Single quotes become &quot; so the HTML cannot close the single-quoted literal it is
			// placed in.
			String newHtmlText = sourceHtml.replaceAll("'", "&quot;"); // escape
																		// single
																		// quota
			newHtmlText = newHtmlText.replaceAll("\r", " \\\\\r"); // replace
																	// carriage
																	// return
			Matcher m2 = ATTRIBUTE_PATTERN.matcher(newHtmlText);
			String sourceAttr, tagName, attrName;
			// Each id-like attribute is rewritten to splice in a runtime id variable:
			// widgetId='box' becomes widgetId="'+id+'box", so inside the literal the value is the
			// id followed by box.
			while (m2.find())
			{
				sourceAttr = m2.group(0);
				tagName = m2.group(1);
				attrName = m2.group(3);
				StringBuffer newAttr = new StringBuffer();
				newAttr.append(tagName);
				newAttr.append("=\"'+id+'"); // $NON-NLS-1$
				newAttr.append(attrName);
				newAttr.append('"'); // $NON-NLS-1$
				// String.replace changes every occurrence of the same attribute text at once;
				// later finds of an identical attribute then have nothing left to replace.
				newHtmlText = newHtmlText.replace(sourceAttr, newAttr);
			}
			StringBuffer newText = new StringBuffer();
			newText.append("'");
			newText.append(newHtmlText);
			newText.append("'");
			// The whole HTML_TEXT('...') call, quotes included, is replaced by the new literal.
			script = script.replace(m.group(0), newText);
		}
		return script;
	}

	/**
	 * subDir collects the directories of nested imports, so url() references in an imported file
	 * resolve relative to that file's own folder.
	 */
	private String readStyleWithUrls(FTRequest ftRequest, String fileName, String subDir)
	{
		String css = ResourceAPI.readHTML(FileShareService.class, fileName);
		if (css == null)
			return null;

		Matcher m = IMPORT_PATTERN.matcher(css);
		while (m.find())
		{
			String oldText = m.group(0);
			String relativeName = m.group(1);
			// pos is the index just after the last slash: "skin/main.css" gives relativePath
			// "skin/", and a name without a slash gives "" because lastIndexOf returns -1.
			int pos = relativeName.lastIndexOf("/") + 1;
			String relativePath = relativeName.substring(0, pos);
			css = css.replace(oldText, readStyleWithUrls(ftRequest, relativeName, subDir + relativePath));
		}

		String base = ftRequest.getParam("url");
		// References are rewritten only when there is a url parameter or a subdirectory; a
		// top-level file requested without a base keeps its url() text as written.
		if (base != null || 0 < subDir.length())
		{
			Matcher m2 = CSS_URL_PATTERN.matcher(css);

			while (m2.find())
			{
				String oldText = m2.group(0);
				String fileRef = m2.group(1);
				// References starting with http are left alone; others lose a leading slash and
				// become base + subDir + reference, so with subDir "skin/" the text
				// url('/img/a.png') becomes url(<base>skin/img/a.png).
				if (!fileRef.startsWith("http"))
				{
					if (fileRef.startsWith("/"))
						fileRef = fileRef.substring(1);

					StringBuffer newUrl = new StringBuffer();
					newUrl.append("url("); // $NON-NLS-1$
					if (base != null)
						newUrl.append(base);
					if (subDir != null)
						newUrl.append(subDir);
					if (fileRef != null)
						newUrl.append(fileRef);
					newUrl.append(")"); // $NON-NLS-1$
					css = css.replace(oldText, newUrl);
				}
			}
		}
		return css;
	}

	/**
	 * A null callback passes; any other value must match CALLBACK_PATTERN in full.
	 */
	private static boolean isValidCallback(String callback)
	{
		return callback == null || CALLBACK_PATTERN.matcher(callback).matches();
	}

	/**
	 * Turns ' into &#39; and a backslash into &#92; so values can sit inside single-quoted
	 * literals in a reply; running it twice gives the same text, as the entities contain neither
	 * character.
	 */
	private static String escapeQuotes(String s)
	{
		if (QUOTE_PATTERN == null)
			QUOTE_PATTERN = Pattern.compile("'");
		if (BACKSLASH_PATTERN == null)
			BACKSLASH_PATTERN = Pattern.compile("\\\\");
		s = QUOTE_PATTERN.matcher(s).replaceAll("&#39;");
		s = BACKSLASH_PATTERN.matcher(s).replaceAll("&#92;");
		return s;
	}

	/**
	 * Writes the fields of one entry object without its braces, which the caller adds; a negative
	 * filesize leaves out size, a lastModified of 0 or less leaves out modified, and permissions
	 * is always 'bd'.
	 */
	private void appendFileAttributes(Object output, String fileName, long filesize, long lastModified,
			boolean isFolder, int childSize, int childCount)
	{
		StringBuffer strBuf = (StringBuffer) output;
		strBuf.append("name: '");
		strBuf.append(escapeQuotes(fileName));
		strBuf.append("'");
		strBuf.append(",permissions: '");
		strBuf.append("bd");
		strBuf.append("'");

		if (filesize >= 0)
		{
			strBuf.append(",size: ");
			strBuf.append(filesize);
		}
		if (0 < lastModified)
		{
			Time aTime = new Time(lastModified);
			Date aDate = new Date(lastModified);
			// Date and time use the default locale's formats, so the modified text depends on
			// where the server runs.
			String dateText = DateFormat.getDateInstance().format(aDate);
			String timeText = DateFormat.getTimeInstance().format(aTime);
			String strDate = dateText + " " + timeText;

			strBuf.append(",modified: '");
			strBuf.append(strDate);
			strBuf.append("'");
		}
		// It is necessary for folders
		strBuf.append(",isFolder: ");
		strBuf.append(String.valueOf(isFolder));
	}

	/**
	 * Lists the child virtual folders of the web root or of the folder at webPath as
	 * comma-separated objects; the null-path case marks the status with error 2 and writes
	 * nothing.
	 */
	private void appendChildFolders(Object output, String webPath)
	{
		String curPath = webPath;

		StatusMessage msg = new StatusMessage(0, 0L, 1, curPath);

		if (curPath == null)
			msg.setError(2);
		else if (msg.isSucceeded())
		{
			msg.setPath(curPath);
			// query current folders
			if (msg.isSucceeded())
			{
				Vector childFolderList = new Vector();
				if (FolderVirtual.isWebRoot(curPath))
				{
					Vector list = rootFolder.getChildList();
					for (int i = 0; i < list.size(); i++)
						childFolderList.add((FolderVirtual) list.get(i));
				}
				else
				{
					// dispatchCommand checks that this folder exists before calling, so on that
					// path aParentFolder is not null.
					FolderVirtual aParentFolder = rootFolder.getWebVirtualFolder(curPath);
					Vector list = aParentFolder.getChildList();
					for (int i = 0; i < list.size(); i++)
						childFolderList.add((FolderVirtual) list.get(i));
				}

				msg.setPath(curPath);
				msg.setData(childFolderList);
			}
		}

		if (msg.isSucceeded())
		{
			Vector fileList = (Vector) msg.getData();
			boolean firstFolder = true;

			for (int i = 0; i < fileList.size(); i++)
			{
				FolderVirtual aFolder = (FolderVirtual) fileList.get(i);
				String name = aFolder.getVirtualName();
				long fileSize = aFolder.getFileSize();
				long fileDate = aFolder.getFileDate();
				boolean isFile = aFolder.isFile();

				// Folders and empty files get -1, so appendFileAttributes leaves their size out.
				if (fileSize <= 0 || !isFile)
					fileSize = -1;

				StringBuffer strBuf = (StringBuffer) output;
				if (firstFolder)
				{
					firstFolder = false;
				}
				else
				{
					strBuf.append(",");
				}
				strBuf.append("{");
				appendFileAttributes(strBuf, name, fileSize, fileDate, !isFile, -1, -1);
				strBuf.append("}");
				entryCount += 1;
				// Stops listing after 64001 entries, one past the limit, because the check follows
				// the increment.
				if (entryCount > 64000)
					break;
			}
		}
	}

	/**
	 * Compares with exact string equality against each top-level share's system path; nothing is
	 * normalised first.
	 */
	private boolean isTopLevelPath(String pathSystem)
	{
		Vector childList = rootFolder.getChildList();
		for (int i = 0; i < childList.size(); i++)
		{
			FolderVirtual child = (FolderVirtual) childList.get(i);
			String path = child.getPathSystem();
			if (path.equals(pathSystem))
				return true;
		}
		return false;
	}

	/**
	 * ZipPackagingTask writes the archive into out on a daemon thread while this thread reads in
	 * and forwards chunks. The header reply, with length -1 and the archive's file name, goes out
	 * before any data.
	 */
	private HttpResponder zipAndSend(ArchiveInfo info, WebFolderRequest request)
	{
		PipedInputStream in;
		PipedOutputStream out;
		try
		{
			in = new PipedInputStream();
			out = new PipedOutputStream(in);
		}
		catch (IOException x)
		{
			return new HttpResponder(116, x.getMessage());
		}

		AtomicBoolean abort = new AtomicBoolean(false);

		Thread thread = new Thread(new ZipPackagingTask(this, out, info),
				"FSS zipping [" + info.getTimestamp() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		thread.setDaemon(true);
		thread.start();

		Object params[] = { -1L, info.getFileName() };

		HTTPConnect conn = request.getHttpConnect();

		HttpResponder reply = new HttpResponder(113, params);
		reply.handle(conn);
		try
		{
			// Each read blocks until the task writes more or closes its end; a chunk that fails to
			// send ends the loop early.
			boolean ok = streamChunks(conn, in, true);
			if (!ok)
			{
				abort.set(true);
				return new HttpResponder(112, null);
			}
		}
		catch (IOException x)
		{
			abort.set(true);
			return new HttpResponder(112, null);
		}
		finally
		{
			// Both pipe ends are closed whatever happened, so the packaging thread is not left
			// writing to an open pipe.
			try
			{
				in.close();
			}
			catch (IOException x)
			{
			}
			try
			{
				out.close();
			}
			catch (IOException x)
			{
			}
		}
		return new HttpResponder(115, (Object) null);
	}

	/**
	 * Reads up to 8192 bytes at a time. A short read is copied into an array of exact size, while
	 * a full read passes the shared buffer itself, which the next read overwrites after handle
	 * returns. For a stream delivering full reads, 20000 bytes go out as 8192, 8192 and 3616. send
	 * picks reply type 114 or 111, and a failed handle returns false at once.
	 */
	private static boolean streamChunks(HTTPConnect conn, InputStream in, boolean send)
			throws IOException
	{
		byte buffer[] = new byte[8192];
		boolean ok = true;
		int len;
		while (0 <= (len = in.read(buffer)))
		{
			byte chunk[];
			if (len < buffer.length)
			{
				chunk = new byte[len];
				System.arraycopy(buffer, 0, chunk, 0, chunk.length);
			}
			else
			{
				chunk = buffer;
			}
			HttpResponder reply;
			if (send)
				reply = new HttpResponder(114, chunk);
			else
				reply = new HttpResponder(111, chunk);
			ok = reply.handle(conn);
			if (!ok)
				return ok;
		}
		return ok;
	}

	private HttpResponder sendFile(HTTPConnect conn, String filePath)
	{
		// Rejects a null path or one that FileSupport.isTraversable flags before anything is
		// opened.
		if (filePath == null || FileSupport.isTraversable(new File(filePath)))
			return new HttpResponder(116, "Cannot send: " + filePath);

		File file = new File(filePath);
		long contentLength = file.length();
		InputStream in;
		try
		{
			in = new FileInputStream(file);
		}
		catch (FileNotFoundException x)
		{
			return new HttpResponder(116, x.getMessage());
		}

		Object params[] = { contentLength, file.getName() };

		HttpResponder reply = new HttpResponder(110, params);
		reply.handle(conn);
		try
		{
			// An empty file sends only the header; a read error while streaming is swallowed and
			// the stream is still closed.
			if (0 < contentLength)
			{
				streamChunks(conn, in, false);
			}
		}
		catch (IOException x)
		{
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException x)
			{
			}
		}
		return new HttpResponder(112, null);
	}

	/**
	 * Adds every regular file below pathName to totalSize by recursion; errors, including security
	 * refusals, are swallowed, so unreadable parts are simply left out of the total.
	 */
	private void sumFileSizes(String pathName)
	{
		try
		{
			// A bare drive such as "C:" becomes "C:/" so File refers to the drive's root and not
			// to a current folder on it.
			if (pathName.length() == 2 && pathName.substring(1).equals(":"))
			{
				pathName += "/";
			}
			File f = new File(pathName);
			if (f.isDirectory())
			{
				File files[] = f.listFiles();
				if (files != null)
					for (int i = 0; i < files.length; i++)
					{
						sumFileSizes(files[i].getAbsolutePath());
					}
			}
			else if (f.isFile())
			{
				totalSize += f.length();
			}
		}
		catch (SecurityException se)
		{
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Writes one search hit; files that FileSupport.isRemoteFile rejects are skipped. The found
	 * path must start with basePathPrefix, which searchFiles sets before walking.
	 */
	private void appendSearchResult(File aFile, String fileName)
	{
		if (!FileSupport.isRemoteFile(aFile))
			return;

		String strRemote, relativePath;
		String canonicalPath = FileSupport.normalize(aFile.getAbsolutePath());
		long size = aFile.length();
		long date = aFile.lastModified();
		if (!firstEntry)
		{
			output.append(",");
		}
		firstEntry = false;
		output.append("{path:'");
		relativePath = canonicalPath.substring(basePathPrefix.length());
		// The share's own path maps the result, so a share named apart from its folder (a second
		// "docs" becomes "docs_0") gives paths under its own name.
		strRemote = rootFolder.getRemotePath(canonicalPath);
		if (strRemote == null)
			strRemote = remotePathPrefix + relativePath;
		strRemote = escapeQuotes(strRemote);
		// The name is escaped here and again in appendFileAttributes; the second pass changes
		// nothing.
		String escapedFileName = escapeQuotes(fileName);
		output.append(strRemote);
		output.append("',");
		appendFileAttributes(output, escapedFileName, size, date, !aFile.isFile(), -1, -1);
		output.append("}");
		entryCount += 1;
	}

	/**
	 * Writes one entry with a caller-supplied path, for root searches where no base prefix
	 * applies.
	 */
	private void appendEntry(String remoteHref, String fileName, long size, long date, boolean isFolder)
	{
		if (!firstEntry)
		{
			output.append(",");
		}
		firstEntry = false;
		output.append("{path:'");
		remoteHref = escapeQuotes(remoteHref);
		fileName = escapeQuotes(fileName);
		output.append(remoteHref);
		output.append("',");
		appendFileAttributes(output, fileName, size, date, isFolder, -1, -1);
		output.append("}");
		entryCount += 1;
	}

	/**
	 * Depth-first walk: a matching folder is added before its contents, and the 64000 limit is
	 * checked on entry and after each child so a deep tree stops quickly.
	 */
	private void searchDirectory(String pathName)
	{
		try
		{
			if (pathName.length() == 2 && pathName.substring(1).equals(":"))
			{
				pathName += "/";
			}
			File f = new File(pathName);
			if (entryCount > 64000)
			{
				return;
			}
			if (f.isDirectory())
			{
				if (FileSupport.isSearchedName(f, searchKeyword))
				{
					appendSearchResult(f, f.getName());
				}
				File files[] = f.listFiles();
				if (files != null)
					for (int i = 0; i < files.length; i++)
					{
						searchDirectory(files[i].getAbsolutePath());
						if (entryCount > 64000)
						{
							return;
						}
					}
			}
			else if (f.isFile() && FileSupport.isSearchedName(f, searchKeyword))
			{
				appendSearchResult(f, f.getName());
			}
		}
		catch (SecurityException se)
		{
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Resets the shared search state and upper-cases the keyword so it matches upper-cased names
	 * in any case. At the web root it matches top-level share names, then every entry the scanner
	 * reports; below the root it walks the real folder on disk.
	 */
	private void searchFiles(String webFolderPath, String keyword, StringBuffer buffer)
	{
		output = buffer;
		searchKeyword = keyword.toUpperCase();
		firstEntry = true;
		entryCount = 0;
		if (FolderVirtual.isWebRoot(webFolderPath))
		{
			Vector childList = rootFolder.getChildList();
			for (int i = 0; i < childList.size(); i++)
			{
				FolderVirtual childFolder = (FolderVirtual) childList.get(i);
				String name = childFolder.getVirtualName().toUpperCase();
				String pathSystem = childFolder.getPathSystem();
				if (name.indexOf(searchKeyword) >= 0)
				{
					String path = FileSupport.normalize(pathSystem);
					File file = new File(path);
					if (file.exists())
					{
						String canonicalPath = FileSupport.normalize(path);

						String name2 = childFolder.getVirtualName();
						name2 = escapeQuotes(name2);
						// Top-level hits get the path "$/" + name, with a trailing slash for
						// folders.
						String remotePath = "$/" + name2;
						if (childFolder.isFolder())
							remotePath += "/";

						appendEntry(remotePath, childFolder.getVirtualName(), file.length(), file.lastModified(),
								file.isDirectory());

						if (entryCount > 64000)
						{
							return;
						}

					}
				}
			}
			FileCollectionIterateEx iterateEx = new FileCollectionIterateEx();
			// Collects the scanner's entries into iterateEx; finishProcess runs before the list is
			// read.
			fileShareService.getScanner().getAPI().iterate(null, false, iterateEx);
			iterateEx.finishProcess();
			Vector childList2 = iterateEx.getFileEntryList();
			for (int i = 0; i < childList2.size(); i++)
			{
				FileEntry fileEntry = (FileEntry) childList2.get(i);
				String pathSystem = fileEntry.getPath();
				if (fileEntry.getName().toUpperCase().indexOf(searchKeyword) >= 0)
				{
					String path = FileSupport.normalize(pathSystem);

					String strRemote = rootFolder.getRemotePath(path);
					appendEntry(strRemote, fileEntry.getName(), fileEntry.getSize(), fileEntry.getLastModified(), fileEntry.isFolder());

					if (entryCount > 64000)
					{
						return;
					}
				}
			}
		}
		else
		{
			FolderVirtual aFolder = rootFolder.getWebVirtualFolder(webFolderPath);
			if (aFolder == null)
				return;
			String pathSystem = aFolder.getPathSystem();
			String path = FileSupport.normalize(pathSystem);

			// The remote prefix falls back to "$/" when the share cannot map the base path.
			basePathPrefix = FileSupport.stripPath(path);

			remotePathPrefix = rootFolder.getRemotePath(basePathPrefix);
			if (remotePathPrefix == null)
				remotePathPrefix = "$/";

			searchDirectory(path);
		}
	}

	/**
	 * Maps the request's web path to a real file; an unmapped path reaches sendFile as null and
	 * gets its error reply.
	 */
	private HttpResponder serveVirtualFile(WebFolderRequest request)
	{
		String fileName = request.getWebFolderPath();
		if (fileName == null)
			return null;

		String realFileName = rootFolder.getWebVirtualFilePath(fileName);

		HttpResponder reply = sendFile(request.getHttpConnect(), realFileName);

		return reply;
	}

	/**
	 * Returns whether the connection should stay open, which is when the final reply is not done.
	 * A root request that finds index.html answers with it and returns true straight away.
	 */
	public synchronized boolean handle(HTTPConnect conn, int method)
	{
		FTRequest ftRequest = new WebFolderRequest(conn);

		HttpResponder reply = null;
		// send home page
		String html;
		if (ftRequest != null && ftRequest.isRoot() && (reply = //
				newReply((html = readHtmlWithImports(ftRequest, "index.html")), 0)) != null)
		{
			reply.handle(conn);
			return true;
		}

		boolean isKeepAlive = false;
		if (ftRequest != null)
		{
			// Method 3 first tries the allowed bundled resources, sending HTML, script and style
			// with reply types 0, 2 and 1; other methods go straight to dispatchCommand.
			if (method == 3)
			{
				// bundled web resources, otherwise a virtual file or a command
				String resourceName = ftRequest.getUrlResourceFileName();
				if (allowedFiles.contains(resourceName))
				{
					if (resourceName.endsWith("html"))
					{
						reply = newReply(readHtmlWithImports(ftRequest, resourceName), 0);
					}
					else if (resourceName.endsWith("js"))
					{
						// The client asks for embed.js, but its resource is read from
						// common/embed.js.
						if (resourceName.endsWith("embed.js"))
							resourceName = "common/embed.js";
						reply = newReply(readScriptWithImports(ftRequest, resourceName), 2);
					}
					else if (resourceName.endsWith("css"))
					{
						reply = newReply(readStyleWithUrls(ftRequest, resourceName, ""), 1);
					}
				}

				// A request that is no bundled resource, or whose resource could not be read, is a
				// virtual file when it carries a folder path and a command otherwise.
				if (reply == null)
				{
					WebFolderRequest webRequest = (WebFolderRequest) ftRequest;
					String fileName = //
					webRequest.getWebFolderPath();
					if (fileName != null)
						reply = serveVirtualFile(webRequest);
					else
						reply = dispatchCommand(webRequest);
				}
			}
			else
			{
				reply = dispatchCommand(ftRequest);
			}

			if (reply != null)
			{
				reply.handle(conn);
				isKeepAlive = !reply.isDone();
			}

		}
		return isKeepAlive;
	}

	private HttpResponder dispatchCommand(FTRequest ftRequest)
	{
		WebFolderRequest webRequest = (WebFolderRequest) ftRequest;
		int opCode = webRequest.getOpCode();
		// Without an op code, the presence of the html, script or style parameter sets it to 0, 2
		// or 1, the same type numbers handle uses for those replies.
		if (opCode == -1)
		{
			if (ftRequest.getHtmlParam() != null)
			{
				opCode = 0; // HTML file
			}
			else if (ftRequest.getScriptParam() != null)
			{
				opCode = 2; // JS file
			}
			else if (ftRequest.getStyleParam() != null)
			{
				opCode = 1; // css file
			}

		}

		HttpResponder reply = null;
		// Codes with no case below, and cases that break early, return a null reply, which handle
		// then does not send.
		switch (opCode)
		{
		case 100: // query child folders
		{
			String fullPath = null;

			String webPath = webRequest.getWebFolderPath();
			entryCount = 0;
			if (webPath == null)
			{
				break;
			}

			if (FolderVirtual.isWebRoot(webPath))
			{
				// The root is reported as "$/"; other paths are echoed escaped, and a path that
				// resolves to no folder gets a type-12 reply.
				fullPath = "$/";
			}
			else
			{
				FolderVirtual aFolder = rootFolder.getWebVirtualFolder(webPath);
				if (aFolder == null)
				{
					reply = new HttpResponder(12, null);
					break;
				}
				fullPath = escapeQuotes(webPath);
			}
			if (!isValidCallback(webRequest.getCallbackParam()))
				break;
			StringBuffer buffer = new StringBuffer();
			buffer.append(webRequest.getCallbackParam());
			buffer.append("({path: '"); // $NON-NLS-1$
			buffer.append(fullPath);
			buffer.append("', files: ["); // $NON-NLS-1$
			appendChildFolders(buffer, webPath);
			buffer.append("]});"); // $NON-NLS-1$

			reply = new HttpResponder(4, buffer);

		}
			break;
		case 110: // download
		{
			boolean zipped = Boolean.parseBoolean(webRequest.getParam("zipped"));
			if (zipped)
			{
				// Unmapped names are skipped. noFolder becomes true when any file is a top-level
				// share or when the files come from more than one parent, such as /a/x/f1 and
				// /a/y/f2.
				List paths = webRequest.getFileList();
				if (paths == null)
				{
					reply = null;
					break;
				}
				String firstFolder = null;
				String firstName = null;
				boolean noFolder = false;
				List files = new ArrayList(paths.size());
				for (int i = 0; i < paths.size(); i++)
				{
					String name = (String) paths.get(i);
					String path = rootFolder.getWebVirtualFilePath(name);
					if (path == null)
						continue;

					File file = new File(path);
					files.add(file);
					if (firstName == null)
						firstName = name;
					if (isTopLevelPath(path))
						noFolder = true;
					else
					{
						String folder = file.getParent();
						if (firstFolder != null && !firstFolder.equals(folder))
							noFolder = true;
						firstFolder = folder;
					}
				}
				String subPath = null;
				// One file names the archive after itself, and several files from one folder name
				// it after that folder; otherwise, or when the name comes out blank, the zone name
				// is used.
				if (files.size() == 1)
				{
					subPath = firstName;
					subPath = FileSupport.deleteLastSlash(subPath);
					subPath = FileSupport.getNameFromPath(subPath);
					noFolder = false;
				}
				else
				{
					if (!noFolder)
					{
						subPath = firstFolder;
						subPath = FileSupport.deleteLastSlash(subPath);
						subPath = FileSupport.getNameFromPath(subPath);
					}
				}
				if (noFolder || subPath == null || subPath.trim().length() <= 0)
					subPath = commonAPI.getZoneName();
				ArchiveInfo info = new ArchiveInfo(files, subPath);
				// An archive with no files gives a null reply instead of an empty download.
				if (info.getFileCount() <= 0)
				{
					reply = null;
					break;
				}
				reply = zipAndSend(info, (WebFolderRequest) ftRequest);
			}
			else
			{
				reply = serveVirtualFile(webRequest);
			}
		}
			break;
		case 130: // search
		{
			String webPath = webRequest.getWebFolderPath();
			if (webPath == null)
				break;

			String keyword = webRequest.getParam("keyword");
			// A blank or missing keyword, or a callback that fails the check, leaves the reply
			// null; path and keyword are echoed back escaped.
			keyword = FileSupport.replaceReferences(keyword);

			if (keyword != null && keyword.trim().length() > 0 && isValidCallback(webRequest.getCallbackParam()))
			{
				StringBuffer buffer = new StringBuffer();
				buffer.append(webRequest.getCallbackParam());
				buffer.append("({path: '"); // $NON-NLS-1$
				buffer.append(escapeQuotes(webPath));
				buffer.append("', keyword: '"); // $NON-NLS-1$
				buffer.append(escapeQuotes(keyword));
				buffer.append("', files: ["); // $NON-NLS-1$
				searchFiles(webPath, keyword, buffer);
				buffer.append("]});"); // $NON-NLS-1$

				reply = new HttpResponder(4, buffer);
			}
		}
			break;
		case 131: // folder properties
		{
			String webPath = webRequest.getWebFolderPath();
			if (webPath == null)
				break;
			if (!isValidCallback(webRequest.getCallbackParam()))
				break;

			StringBuffer buffer = new StringBuffer();
			buffer.append(webRequest.getCallbackParam());
			buffer.append("({path: '"); // $NON-NLS-1$
			buffer.append(escapeQuotes(webPath));
			buffer.append("', files: [{"); // $NON-NLS-1$
			// The buffer is started before the lookup, so a missing folder drops it and sends the
			// type-12 reply instead.
			FolderVirtual folder = rootFolder.getWebVirtualFolder(webPath);
			if (folder == null)
			{
				reply = new HttpResponder(12, null);
				break;
			}
			String pathSystem = folder.getPathSystem();
			String fullPath = FileSupport.normalize(pathSystem);
			// Folder size
			totalSize = 0;
			sumFileSizes(fullPath);
			appendFileAttributes(buffer, folder.getVirtualName(), totalSize, folder.getFileDate(), true, -1, -1);

			buffer.append("}]});"); // $NON-NLS-1$

			reply = new HttpResponder(4, buffer);
		}
			break;
		}
		return reply;
	}

	// replaces characters that are not allowed in file names
	static String toValidFileName(String name, int maxLength, int index, char replacement)
	{
		// When index is above -1 and name is at least maxLength long, it is cut to leave room for
		// the index before the index is appended: with maxLength 10, "abcdefghijkl" and index 5
		// give "abcdefghi5", and index 12 gives "abcdefgh12". A replacement of 0 leaves invalid
		// characters in place.
		int replaceChar = replacement;
		int limit = maxLength;
		int suffix = index;
		String result = name;
		if (limit > 0 && result.length() >= limit && suffix > -1)
			result = result.substring(0, limit - (suffix / 10 + 1));
		if (suffix > -1)
			result = result + suffix;
		if (replaceChar != 0)
		{
			for (int i = 0; i < INVALID_FILE_CHARS.length; i++)
				result = result.replace(INVALID_FILE_CHARS[i], (char) replaceChar);
		}
		return result;
	}

}
