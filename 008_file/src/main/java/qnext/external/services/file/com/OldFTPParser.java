/*
 * Turns newline-separated lines in the form shown on XMLParse into FolderVirtual folder entries
 * and hangs them under a single ROOT folder. Each line is scanned with plain string searches and
 * yields at most one folder, and every call reuses the same root and vector.
 */
package qnext.external.services.file.com;

import java.util.StringTokenizer;
import java.util.Vector;

public class OldFTPParser
	{
	private final FolderVirtual rootFolder;
	private final Vector virtualFolders;
	
	public OldFTPParser()
		{
		rootFolder = new FolderVirtual(FileTypeList.ROOT);
		virtualFolders = new Vector();
		}//ctor
		
	/** Expected XML format:	<virtual path="\" name="root" upload="true"></virtual> */
	public FolderVirtual XMLParse(final String  xml)
		{
		String path;
		String name;
		boolean upload;
		StringTokenizer lines;
		String oneVirtual;
		
		// Splits on any run of CR or LF characters, so blank lines produce no tokens.
		lines = new StringTokenizer(xml, "\r\n");
		while(lines.hasMoreTokens())
			{
			oneVirtual = lines.nextToken();
			path = extractAttribute(oneVirtual, "path=\"");
			name = extractAttribute(oneVirtual, "name=\"");
			upload = false;
			// upload is true only when the exact text upload="true" appears after the first
			// character; any other value or spacing leaves it false.
			if(oneVirtual.indexOf("upload=\"true\"") > 0)
				upload = true;
			// A line without both a non-empty path and a non-empty name, such as a closing-tag
			// line, is skipped.
			if(path.length() > 0 && name.length() > 0)
				{
				final FolderVirtual folder = new FolderVirtual();
				folder.setVirtualName(name);
				folder.setPathSystem(path);
				folder.setPathType(FileTypeList.FOLDER);
				folder.setCanUpload(upload);
				// The vector is a field, so a second XMLParse call appends to the folders from the
				// first call rather than replacing them.
				virtualFolders.add(folder);
				}//if
			}//while
			
		rootFolder.setChildList(virtualFolders);
		return rootFolder;
		}//XMLParse()
		
	//** TODO: replace with XML parser */
	private static String extractAttribute(final String line, final String attribName)
		{
		int string_start;
		int string_end;
		
		if(line.indexOf(attribName) > 0)
			{
			// Searching for a quote from the attribute's start finds the quote that ends
			// attribName itself, so the value runs from there to the next quote: for name="root"
			// the result is root.
			string_start = line.indexOf("\"", line.indexOf(attribName));
			string_end = line.indexOf("\"", string_start+1);
			return line.substring(string_start+1, string_end);
			}
		else
			return "";
		}//extractAttribute()
	}//class
