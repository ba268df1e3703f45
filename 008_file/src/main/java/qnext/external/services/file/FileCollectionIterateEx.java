/*
 * Collects every FileEntry passed to process into a Vector and counts them until cancel is called.
 * startProcess resets the count, the list and both flags, and finishProcess marks the run finished
 * and returns whether it was canceled. The two flags are volatile, so a cancel or a finished check
 * made from another thread is seen here.
 */
package qnext.external.services.file;

import com.zalrelix.filescan.FileCollectionIterate;
import com.zalrelix.filescan.FileEntry;

import java.util.Vector;

public class FileCollectionIterateEx  implements FileCollectionIterate
{
	// Member Variable
	private int countFound = 0;
	private volatile boolean canceled;
	private volatile boolean finished;
	private Vector fileEntries = new Vector();
	
	
	//**************************************************************************
	// Constructor
	//**************************************************************************
	public FileCollectionIterateEx ()
	{
	}
	
	
	public void startProcess ()
	{
		canceled = false;
		finished = false;
		countFound = 0;
		fileEntries.removeAllElements();
	}
	
	
	public boolean finishProcess ()
	{
		finished = true;
		
		return canceled;
	}
	
	
	/**
	 * Returns the live Vector rather than a copy, so a later startProcess empties the list the
	 * caller holds.
	 */
	public Vector getFileEntryList ()
	{
		return fileEntries;
	}
	
 	/**
 	 * Stores nothing once canceled. Otherwise it adds the entry, bumps the count, and returns true
 	 * unless cancel arrived in the meantime, which tells the scanner whether to keep going.
 	 */
 	public final boolean process (FileEntry fileEntry)
	{
		// If we have been "canceled" then lets quit this process
		if (isCanceled()) 
		{
			return false;
		}
		
		// Use our process method to add all files to a Vector
		fileEntries.add(fileEntry);
		countFound += 1;    
        
		if (!isCanceled())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	public final int getCountFound ()
	{
		return countFound;
	}
	
	
	public final void cancel ()
	{
		canceled = true;
	}
	
	public final boolean isCanceled ()
	{
		return canceled;
	}
	
	public final boolean isFinished ()
	{
		return finished;
	}
}
