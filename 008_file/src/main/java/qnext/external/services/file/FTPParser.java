package qnext.external.services.file;

import com.zalrelix.commonutil.io.stream.StreamUtil;
import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;

import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FileTypeList;
import qnext.external.services.file.com.FolderVirtual;

/**
 * Converts a top-level folder list to and from the service XML. It reads and writes two formats:
 * name/type/path/upload items, and a compressed form in which items refer to a shared table of
 * path entries.
 */
public class FTPParser extends SAXHandler
{
	// XML file tag names
	private String[] xmlTags =	{ "ftservice", "item", "name", "type", 
								  "path", "pupload", "paths", "items",
								  "i", "p" };
	 
	private final FolderVirtual root = new FolderVirtual(FileTypeList.ROOT);
	private final Vector topFolders = new Vector();
	
	// Variables for SAX parsing use
	private FolderVirtual current = null;
	/**
	 * While writing, this holds full folder paths. While parsing, it holds the raw
	 * "pN=parent;name" lines. In both cases an entry's index is its N.
	 */
	private final Vector pathEntries = new Vector();  // Vector of (String)paths
	/**
	 * While writing, this runs parallel to pathEntries: entry i holds its parent's index as a
	 * string, or "-1" for a top entry.
	 */
	private final Vector parentIndexes = new Vector();
	private final Vector itemLines = new Vector();
	private final Vector pathStack = new Vector();
	private boolean hasItems = false;
	
	//******************************************************
	// FTP XML Database Parsing Section
	//******************************************************
	public FolderVirtual XMLParse (String data)
	{
		pathEntries.removeAllElements();
		itemLines.removeAllElements();
		topFolders.removeAllElements();
		hasItems = false;

		try
		{
			Parser parser = new Parser (this, xmlTags);

			// The bytes are UTF-8 to match the encoding declared in the header that the writers
			// emit.
			parser.parse(data.getBytes("UTF-8"));
		} 
		catch (SAXException saxError) 
		{
			saxError.printStackTrace();
 			// Any parse or read error returns null rather than a partial tree.
 			return null;
		} 
		catch (IOException ioError) 
		{
			ioError.printStackTrace();
			return null;
		}
		
		// If the compressed paths section was found, build the folders
		// from the item lines.
		if (hasItems)
		{
			// Only a p element sets hasItems, so item lines with no path entries produce no
			// folders.
			addItems();
		}
		
		root.setChildList(topFolders);
		
		return root;
	}
	
	
	//******************************************************
	// Private Methods
	//******************************************************
	private static String firstSegment (String path)
	{
		String segment;
		
		// A leading ";" marks an entry with no parent ("pN=;name"), which ends the chain in
		// buildPath. The string must contain ";", or substring(0, -1) throws.
		int index = path.indexOf(";");
		if (index == 0)
		{ 
			return null;
		}
		segment = path.substring(0, index);
		return segment;
	}
	
	
	private static String afterFirstSegment (String path)
	{
		String remainder = path.substring(path.indexOf(";") + 1);
		return remainder;
	}

	
	/**
	 * Adds the path and each missing ancestor to pathEntries, and returns the index of the path's
	 * own entry. Ancestors come from stripPath until "//" or no "/" remains.
	 */
	private int registerPath (String path)
	{		
		pathStack.removeAllElements();
		
		String fpath = path;
		
		// Put the path on the stack.
		// (Remember that the stack is last in first out. The first
		// item in is on the bottom.
		pathStack.add(fpath);
		
		// Now pull the path items off the path and add each of them to the
		// stack.
		do
		{
			fpath = FileSupport.stripPath(fpath);
			
			if (fpath.equals("//"))
			{
				pathStack.add(fpath);
				break;
			}
			
			fpath = FileSupport.deleteLastSlash(fpath);
			
			if (fpath.length() > 0)
			{
				pathStack.add(fpath);
			}
        	
		} 
		while ((fpath.indexOf("/") != -1) && (fpath.length() > 0));
		
		// Pull each entry from the stack (which puts them in forward order)
		// and add them to the full path list if they are not already in the
		// list (to avoid duplication). Also put the parent index on the
		// parent index list.
		int startParentIndex = -1;
		boolean isNew = true;
		int parentIndex;
		// The first new entry gets the last existing ancestor as its parent, or -1. Each later new
		// entry gets the one just added, which is parentIndexes.size() - 1 before the add.
		for (int i = (pathStack.size() - 1); i >= 0; i--)
		{
			fpath = (String)pathStack.get(i);
			
			parentIndex = pathEntries.indexOf(fpath);
			if (parentIndex == -1)
			{
				if (isNew)
				{
					parentIndexes.add(Integer.toString(startParentIndex));
				}
				else
				{
					parentIndexes.add(Integer.toString(parentIndexes.size() - 1));
				}
	        	
				pathEntries.add(fpath);
				
				// Deeper paths of a new entry are new as well, so the return falls back to the
				// last entry added.
				startParentIndex = -1;
				isNew = false;
			}
			else
			{
				startParentIndex = parentIndex;
			}
		} 
		
		// The parentIndex that we need is the one that matched the original
		// path. Since we are already at the last index, we can't search
		// and find the last one added, so keep procedural state about it.
		if (startParentIndex == -1)
		{
			return (parentIndexes.size() - 1);
		}
		else
		{
			return startParentIndex;
		}
	}
	
	
	/**
	 * Rebuilds a full path from "pN;name" by following parent references. With p0 "=;//", p1
	 * "=p0;a" and item "p1;f" of non-zero type, the result goes "f", then "a/f", then "///a/f".
	 * For type 0 the name after ";" is dropped, since the referenced entry is the item itself.
	 */
	private String buildPath (String ppath, int pathType)
	{	
		int pathIndex;
		String pathTitle;
			
		String path = "";
		if (pathType != 0)
		{
			path = afterFirstSegment(ppath);
		}
		
		String entryRef = firstSegment(ppath);
		while (entryRef != null)
		{
			String parentPath = null;
			
			// The number after "p" indexes pathEntries, so p lines must arrive in index order, as
			// toXML writes them.
			pathIndex = Integer.parseInt(entryRef.substring(1));
			
			parentPath = (String)pathEntries.get(pathIndex);
			// Skips the "pN=" prefix of the stored line.
			int position = parentPath.indexOf("=");
			parentPath = parentPath.substring(position + 1);
				
			pathTitle = afterFirstSegment(parentPath);
		
			entryRef = firstSegment(parentPath);
			
			path = pathTitle + "/" + path;  
		}
		
		if (!path.equals("/"))
		{
			path = FileSupport.deleteLastSlash(path);
		}

		return path;
	}
	
	
	/**
	 * Turns each "type,upload,name,pN;file" line into a top-level folder. A malformed line is
	 * logged and skipped, and the rest still load.
	 */
	private void addItems()
	{
		StringTokenizer tokenItem;
		int pathType;
		String temp;

		String item;
		for (int i = 0; i < itemLines.size(); i++)
		{
			item = (String)itemLines.get(i);
			
			try
			{
				// Splitting on "," works only because encodeTags replaced commas inside names and
				// paths.
				tokenItem = new StringTokenizer(item, ",");
				String iType = tokenItem.nextToken();
				String iUpload = tokenItem.nextToken();
				String iTitle = tokenItem.nextToken();
				String iPath = tokenItem.nextToken();
				pathType = Integer.parseInt(iType);
				iPath = buildPath(iPath, pathType);
				
				current = new FolderVirtual();
				
				current.setPathType(Integer.parseInt(iType));
				current.setVirtualName(decodeTags(decodeTags(iTitle)));
				temp = decodeTags(iPath);
            
				temp = FileSupport.normalize(temp);
            
				// A "//" root entry joins as "//" + "/" + "a" = "///a". This collapses it back to
				// "/a", undoing the extra "/" that toXML adds; "//" alone becomes "/".
				temp = temp.replace("///", "/");
				if (temp.equals("//"))
				{
					temp = "/";
				}
				current.setPathSystem(temp);

				// Only "1" means uploadable; any other value reads as false.
				if (iUpload.equals("1"))
				{
					current.setCanUpload(true);
				} 
				else
				{
					current.setCanUpload(false);
				}
            
				topFolders.add(current);  // Done processing this child folder
            	
			} catch (Exception error)
			{
				System.err.println("XML configuration error item: " + item);
 			}
		}
	}
	
	
	//**************************************************************
	// Public Use Methods
	//**************************************************************
	public void testWriteXML (String xml, String path)
	{
		FileOutputStream outputStream = null;
		try
		{
			outputStream = new FileOutputStream(path);
			
			outputStream.write(xml.getBytes("UTF-8"));
		} catch (Exception error)
		{
			System.err.println(error.toString());
		}
		finally
		{
			StreamUtil.close(outputStream);
		}
	}
	
	
	/**
	 * Writes a paths section of "pN=;name" or "pN=pM;name" lines, then items of
	 * "type,upload,name,pN;file".
	 */
	public String toXML (FolderVirtual folders)
	{
		int pathType;
		String fName;
		String fPath;
		
		itemLines.removeAllElements();
		pathEntries.removeAllElements();
		parentIndexes.removeAllElements();
		
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n";
		xml += ("<" + xmlTags[0] + ">\n");
		
		Vector children = folders.getChildList();  // Top level list of folders
		String iPath;
		Vector prefixed = new Vector();
		
		// Paths that start with a single "/" (other than "/" itself) get an
		// extra "/" prefix before they are compressed.
		for (int i = 0; i < children.size(); i++)
		{
			current = (FolderVirtual)children.get(i);
			iPath = current.getPathSystem();
			
			if (iPath.equals("/"))
			{
				continue;
			}
			if (iPath.startsWith("/") && !iPath.equals("//"))
			{
				String newVal = "/" + iPath;
				// This changes the caller's folders in place, before the second loop reads their
				// paths; they are put back after that loop.
				current.setPathSystem(newVal);
				prefixed.add(current);
			}
			
			// Cap the number of entries written.
	        if (i > 64000)
	        {
	        	break;
	        }
		}
		
		
		String flags;
		String name;
		String path;

		for (int i = 0; i < children.size(); i++)
		{
	    	current = (FolderVirtual)children.get(i);
	    	
			// build path type
	    	pathType = current.getPathType();
	    	
	    	flags = Integer.toString(pathType) + ",";
	    	
			// build upload flag
			if (current.isCanUpload())
			{
				flags += "1,";
			}
			else
			{
				flags += "0,";
			}
	    	
			fName = encodeTags(current.getVirtualName());
	    
	    	// build path
	    	fPath = current.getPathSystem();
        
			fPath = FileSupport.normalize(fPath);
			// Encoding comes before the split, so a ";" or "," in a name is not read as a
			// separator.
			fPath = encodeTags(fPath);
			
			if (current.isFile())
			{
				String resultPath = null;
				
				String filename = FileSupport.getNameFromPath(fPath);
				
				fPath = FileSupport.stripPath(fPath);
				fPath = FileSupport.deleteLastSlash(fPath);
				// A file refers to its parent folder's entry and carries its own name after ";". A
				// folder refers to its own entry.
				int pathIndex = registerPath(fPath);
				
				resultPath = "p" + Integer.toString(pathIndex) + ";" + filename;
				
				fPath = resultPath;
			}
			else
			{
				String filename = FileSupport.getNameFromPath(fPath);
				
				fPath = FileSupport.deleteLastSlash(fPath);
				int pathIndex = registerPath(fPath);
				if (pathIndex == -1)
				{
					fPath = "p;" + filename;
				}
				else
				{
					fPath = "p" + Integer.toString(pathIndex) + ";" + filename;
				}
			}
			
			String item = flags + fName + "," + fPath;
			
			itemLines.add(item);
	        
	        // Cap the number of entries written.
	        if (i > 64000)
	        {
	        	// The check follows processing of index i, so at most 64002 children are written.
	        	break;
	        }
		}
               
		// Put the caller's paths back as they were.
		for (int i = 0; i < prefixed.size(); i++)
		{
			current = (FolderVirtual)prefixed.get(i);
			current.setPathSystem(current.getPathSystem().substring(1));
		}
		
		String pathLine;
		xml += ("<" + xmlTags[6] + ">\n");
		for (int i = 0; i < pathEntries.size(); i++)
		{
			path = (String)pathEntries.get(i);
			iPath = (String)parentIndexes.get(i);
			int parentIndex = Integer.parseInt(iPath);
            
			name = path;
			// Only the last segment is written because the parent reference carries the rest. "//"
			// is kept whole as the root name.
			if ((name.indexOf("/") >= 0) && !name.equals("//"))
			{
				name = FileSupport.getNameFromPath(name);
			}
            
			if (parentIndex == -1)
			{
				pathLine = "p" + Integer.toString(i) + "=;" + name;
			}
			else
			{
				pathLine = "p" + Integer.toString(i) + "=" + "p" + parentIndex + ";" + name;
			}

			xml += ("<" + xmlTags[9] + ">" + pathLine + "</" + xmlTags[9] + ">\n");
		}
		xml += ("</" + xmlTags[6] + ">\n");
		
		xml += ("<" + xmlTags[7] + ">\n");
		for (int i = 0; i < itemLines.size(); i++)
		{
			iPath = (String)itemLines.get(i);
            
			xml += ("<" + xmlTags[8] + ">" + iPath + "</" + xmlTags[8] + ">\n");
		}
		xml += ("</" + xmlTags[7] + ">\n");
		xml += ("</" + xmlTags[0] + ">\n");  

		return xml;
	}
	
	
	/**
	 * The reader creates a folder on name and adds it on pupload, so name must stay first and
	 * pupload last.
	 */
	public String toXMLNotCompress (FolderVirtual folders)
	{
		int pathType;
		String fName;
		String fPath;
		
		String xmlObj = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n";
		xmlObj += ("<" + xmlTags[0] + ">\n");
		
		Vector children = folders.getChildList();  // Top level list of folders
		
		for (int i = 0; i < children.size(); i++)
		{
			xmlObj += ("<" + xmlTags[1] + ">\n");
			
			current = (FolderVirtual)children.get(i);
			// build virtual name
			fName = encodeTags(current.getVirtualName());
	    
			// build path
			fPath = encodeTags(current.getPathSystem());
        
			// build path type
			pathType = current.getPathType();
        
			xmlObj += ("<" + xmlTags[2] + ">" + fName + "</" + xmlTags[2] + ">\n");
			xmlObj += ("<" + xmlTags[3] + ">" + pathType + "</" + xmlTags[3] + ">\n");
			xmlObj += ("<" + xmlTags[4] + ">" + fPath + "</" + xmlTags[4] + ">\n");
			boolean canUpload = current.isCanUpload();
			// This writes "true"/"false", which Boolean.parseBoolean reads back; the compressed
			// format uses 1/0.
			xmlObj += ("<" + xmlTags[5] + ">" + Boolean.toString(canUpload) + "</" + xmlTags[5] + ">\n");
	        
			xmlObj += ("</" + xmlTags[1] + ">\n");
	        
	        // Cap the number of entries written.
	        if (i > 64000)
	        {
	        	break;
	        }
		}
        
		xmlObj += ("</" + xmlTags[0] + ">\n");  
        
		return xmlObj;
	}
	
	
	//************************************************************
	// Character Tag Encoding & Decoding Methods
	//************************************************************
	private static String encodeTags (String data)
	{
		String datax = data;
		// "," and ";" are separators in the compressed format, and "&" is special in XML. None of
		// these patterns is a regex metacharacter. "<" and ">" go last, as XML entities that the
		// reader's SAX parser turns back into the characters before decodeTags sees them.
		datax = datax.replaceAll("&", "tag(TAG_1)");
		datax = datax.replaceAll(",", "tag(TAG_2)");
		datax = datax.replaceAll(";", "tag(TAG_3)");
		datax = datax.replaceAll("<", "&lt;");
		datax = datax.replaceAll(">", "&gt;");
		return datax;
	}
	
	
	private static String decodeTags (String data)
	{
		String datax = data;
		datax = datax.replace("tag(TAG_1)", "&");
		datax = datax.replace("tag(TAG_2)", ",");
		datax = datax.replace("tag(TAG_3)", ";");
		return datax;
	}
	
	
	//***************************************************
	// Methods inherited from the parser
	//***************************************************
	public void characters (String content)
	{
		// A name element starts a new folder, so it must come before type and path.
		if (tokenPath(new int[] {0, 1, 2}))
		{
			current = new FolderVirtual();
			current.setVirtualName(decodeTags(content));
		}
		else if (tokenPath(new int[] {0, 1, 3}))
		{
			current.setPathType(content);
		}
		else if (tokenPath(new int[] {0, 1, 4}))
		{
			current.setPathSystem(decodeTags(content));
		}
		else if (tokenPath(new int[] {0, 1, 5}))
		{
			current.setCanUpload(Boolean.parseBoolean(content));
			// A pupload element completes the item.
			topFolders.add(current);  // Done processing this child folder
		}
		else if (tokenPath(new int[] {0, 6, 9}))
		{
			hasItems = true;
			pathEntries.add(content);
		}
		else if (tokenPath(new int[] {0, 7, 8}))
		{
			itemLines.add(content);
		}
	}
}
