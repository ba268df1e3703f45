/*
 * Queues file-upload registrations for contacts and handles them one at a time on a worker thread.
 * addFileUploadRegister appends to five parallel vectors under the object lock. The loop in run
 * wakes every 50 ms, and registerNext takes the oldest entry, registers a virtual name and the
 * file with the transfer API, then broadcasts an upload command to the target. Call start once to
 * begin the work.
 */
package qnext.external.services.file.com;

import com.zalrelix.filescan.BackgroundFileScanner;

import java.util.Vector;

import qnext.external.services.file.qclient.MonitorServer;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.services.api.ServiceAPI;

public class AddFileRegisterRunnable
	implements Runnable
{
	private ServiceAPI serviceApi=null;
	private Thread thread;
	private FileTransferAPI transferApi=null;
	private BackgroundFileScanner fileScanner;
	private FolderVirtual virtualFolder=null;

	private java.util.Vector targetIds=new java.util.Vector();
	private java.util.Vector fileNames=new java.util.Vector();
	private java.util.Vector fileTags=new java.util.Vector();
	private java.util.Vector subDirs=new java.util.Vector();
	private java.util.Vector baseDirs=new java.util.Vector();

	private int counter=0;

	public AddFileRegisterRunnable(
			BackgroundFileScanner fileScanner,
			ServiceAPI serviceApi,
			FileTransferAPI transferApi,
			FolderVirtual virtualFolder)
	{
		this.fileScanner=fileScanner;
		this.serviceApi=serviceApi;
		this.transferApi=transferApi;
		this.virtualFolder=virtualFolder;
	}

	// A null targetId removes the head of the queue instead of adding
	private synchronized void queueEntry(String targetId,
			String fileName,
			String fileTag,
			String subDir,
			String baseDir)
	{
		if(targetId==null)
		{
			targetIds.removeElementAt(0);
			fileNames.removeElementAt(0);
			fileTags.removeElementAt(0);
			subDirs.removeElementAt(0);
			baseDirs.removeElementAt(0);
		}
		else
		{
			targetIds.add(targetId);
			fileNames.add(fileName);
			fileTags.add(fileTag);
			subDirs.add(subDir);
			baseDirs.add(baseDir);
		}
	}

	public void addFileUploadRegister(String targetId,
			String fileName,
			String fileTag,
			String subDir,
			String baseDir)
	{
		queueEntry(targetId,fileName,fileTag,subDir,baseDir);
	}

	private synchronized void registerNext()
	{
		if(targetIds.size()>0)
		{
			String targetId=(String)targetIds.get(0);
			String fileName=(String)fileNames.get(0);
			String fileTag=(String)fileTags.get(0);
			String subDir=(String)subDirs.get(0);
			String baseDir=(String)baseDirs.get(0);
			// The head is removed before any work, so an entry whose targetId is not decimal int
			// text, or whose registration throws, is dropped and never retried; run only prints
			// the exception.
			queueEntry(null,null,null,null,null);
			String tmpData=fileTag;
			tmpData=tmpData+CMD.SEPARATOR+subDir;

			MonitorServer monitor=
				new MonitorServer(fileScanner);

			int ID=Integer.parseInt(targetId);
			this.counter++;
			// The counter grows by one on each call, so clock plus counter gives a distinct
			// virtual name even within one millisecond: at 1000 ms with counter 1 the name is
			// %%1001%%, and the next call in the same ms gives %%1002%%.
			long dataNow=System.currentTimeMillis();
			dataNow=dataNow+this.counter;
			String virtualFile="%%"+Long.toString(dataNow)+"%%";
			String fileTemp="";
			// An empty subDir is left out, so the path gets no doubled slash.
			if(subDir.length()>0)
				fileTemp=baseDir+"/"+subDir+"/"+fileName;
			else fileTemp=baseDir+"/"+fileName;
			fileTemp=this.virtualFolder.findPathSystem(fileTemp);
			String baseFolder=
				this.virtualFolder.findPathSystem(baseDir);
			transferApi.addVirtual(ID,virtualFile,baseFolder);
			transferApi.registerFile(fileTemp,monitor);

			// The payload reads virtual name, fileTag, subDir, each followed by CMD.SEPARATOR.
			tmpData=virtualFile+CMD.SEPARATOR+tmpData;
			tmpData=tmpData+CMD.SEPARATOR;
			this.serviceApi.broadcast(
				CMD.C_UPLOAD_FILE+tmpData,ID,0);
		}
	}

	public void run()
	{
		while(true)
		{
			try
			{
				Thread.sleep(50);
			}
			catch(InterruptedException ex)
			{
				System.err.println(ex.toString());
			}
			try
			{
				registerNext();
			}
			catch(RuntimeException ex)
			{
				System.err.println(ex.toString());
			}
		}
	}

	public void start()
	{
		if(thread==null)
		{
			thread=new Thread(this);
			thread.start();
		}
	}
}
