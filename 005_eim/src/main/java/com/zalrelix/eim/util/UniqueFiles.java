package com.zalrelix.eim.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Utility for creating unique files - no files are rewritten. To achieve
 * unique file path a suffix like "(10)" can be added.
 */
public final class UniqueFiles
{
	/*-- Constructor. --------------------------------------*/
	
	private UniqueFiles()
	{
	}
	
	/*-- Public methods. -----------------------------------*/

	/**
	 * Returns unique file for requested path - no file will be rewritten. When
	 * needed, then a suffix is added to the file name like "(2)" or "(78)".
	 * <p>
	 * Example: there is "C:/my books/book1.txt"<br/>
	 * Call with parameter: "C:/my books/book1.txt" returns: "C:/my books/book1(2).txt" when that does not exist yet<br/>
	 * Call with "C:/my books/txt" returns: "C:/my books/txt" when it does not exist<br/>
	 * otherwise it returns: "C:/my books/txt(2)".
	 * 
	 * @param requested requested file path
	 * @return <code>requested</code> file when it does not exists or different similar path. 
	 * 
	 * @throws IOException when no unique name is found; when the parent
	 * 	path does not exist then FileNotFoundException is thrown.
	 */
	public static final File uniqueFile(final File requested) throws IOException
	{
		final File path = requested.getParentFile();
		if(path != null && false == path.exists()) throw new FileNotFoundException("Parent path does not exist: "+path);
		String name = requested.getName();
		String ext = "";
		{
			// Remove extension?
			int idx = name.lastIndexOf('.');
			if(idx >= 0 && idx < name.length())
			{
				// For a name such as ".cfg", name becomes empty and candidates look like
				// "(2).cfg".
				ext = name.substring(idx); // keep extension including dot
				name = name.substring(0, idx);
			}
		}
		int no = 2;
		File created = requested;
		// Candidates run from (2) to (999). For example, when "book1.txt" and "book1(2).txt" both
		// exist, "book1(3).txt" is returned.
		while(true == created.exists() && no < 1000)
		{
			created = new File(path, name+'('+no+')'+ext);
			++no;
		}
		// When every candidate exists the call fails instead of returning
		// an existing file.
		if(false == created.exists())
		{
			return created;
		}
		// Cannot create a unique file.
		throw new IOException("Cannot create unique file name: "+requested);
	}
}
