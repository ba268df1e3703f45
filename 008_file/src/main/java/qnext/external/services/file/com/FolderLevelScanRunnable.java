/*
 * Rechecks queued folders on a background thread and broadcasts to a request id when a folder's
 * contents no longer match an expected fingerprint. Callers queue an id, expected hash and folder
 * path through addLevelScan; once start has launched the thread, run handles the head of the queue
 * about once a second. A mismatch sends a file count and then a refresh request. The three vectors
 * form one queue kept aligned by index under the object's lock.
 */
package qnext.external.services.file.com;

import java.io.File;
import java.util.Vector;

import qnext.services.api.ServiceAPI;

public class FolderLevelScanRunnable implements Runnable
{
	private Thread    thread;
	private Vector requestIds   = new Vector ();
	private Vector expectedHashes	= new Vector ();
	private Vector folderPaths	= new Vector ();
	private ServiceAPI serviceApi;
	private FolderVirtual rootFolder;
	
	public FolderLevelScanRunnable (ServiceAPI api, FolderVirtual root)
	{
		serviceApi = api;
		rootFolder = root;
	}
	
	/**
	 * A null requestId removes the head entry instead of adding one, so the queue must not be
	 * empty then.
	 */
	private synchronized void updateScanQueue (String requestId,
	                                           String expectedHash,
	                                           String folderPath)
	{
		if (requestId == null)
		{
			requestIds.removeElementAt (0);
			expectedHashes.removeElementAt (0);
			folderPaths.removeElementAt (0);
		} else
		{
			requestIds.add (requestId);
			expectedHashes.add (expectedHash);
			folderPaths.add (folderPath);
		}
	}
	
	public void addLevelScan (String requestId,
	                          String expectedHash,
	                          String folderPath)
	{
		updateScanQueue (requestId, expectedHash, folderPath);
	}
	
	/**
	 * The lock is held for the whole scan, so addLevelScan waits until it ends. Unparsable ids or
	 * hashes drop the entry; every other outcome, including exceptions and the too-many-entries
	 * case, removes it at the end.
	 */
	private synchronized void processNextScan ()
	{
		if (requestIds.size () > 0)
		{
			String id = (String)requestIds.get (0);
			String expectedHash = (String)expectedHashes.get (0);
			String folderName = (String)folderPaths.get (0);
			
			int    idLong;
			long   expectedHashLong;
			try
			{
				idLong = Integer.parseInt (id);
				expectedHashLong = Long.parseLong(expectedHash);
			}
			catch (NumberFormatException e)
			{
				updateScanQueue (null, null, null);
				return;
			}
			int    size = 0;
			long   hashLong = 0;

			// too many entries: skip the notification
			scan:
			{
				try
				{

					if (folderName.equals ("<$$$root>"))
					{
						hashLong = rootFolder.calcHash ();
					} else
					{
						String path;

						// A bare drive such as "C:" becomes "C:/" so that the listing is of that
						// drive's root.
						if ((folderName.length () == 2) &&
							(folderName.substring (1).equals (":")))
						{
							path = folderName + "/";
						} else
						{
							path = folderName;
						}

						File srcFile = new File (path);

						File[] files = srcFile.listFiles ();

						if (files != null)
						{
							for (int i = 0; i < files.length; i++)
							{
								if (FileSupport.isRemoteFile (files[i]))
								{
									hashLong += FileSupport.toHash (files[i]);
									size++;

									if (size > IND.MAX_LEVEL_FILES)
									{
										break scan;
									}
								}
							}
						}
					}

					if (expectedHashLong != hashLong)
					{
						serviceApi.broadcast (
							CMD.C_SET_LEVEL_FILES_COUNT + Integer.toString (size),
							idLong,
							0);
						serviceApi.broadcast (
							CMD.C_NEED_REFRESH_LIST,
							idLong,
							0);
					}
				}
				catch (SecurityException e)    { /* pass-through */ }
				catch (Exception exc)          { /* pass-through */ }
			}

			updateScanQueue (null, null, null);
		}
	}
	
	public void run ()
	{
		// Never returns; an interrupt is printed and the loop goes on.
		for (;;)
		{
			try			{ Thread.sleep (1000L); }
			catch (InterruptedException e)
						{ System.err.println (e.toString ()); }

			// wait a second then scan

			processNextScan ();
			
		}
	}
	
	public void start ()
	{
		// Only the first call creates and starts the thread.
		if (thread == null)
		{
			thread = new Thread (this);
			thread.start ();
		}
	}
}
