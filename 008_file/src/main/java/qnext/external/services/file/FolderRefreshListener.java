/*
 * Performs one refresh step for the opened folder and does nothing while no folder is open. It
 * re-creates a pending subscriber and requests the server id while that id is still empty. Unless
 * the root is pending, it also restarts a named search and requests server icons. While pathIndex
 * is above zero, each call only decrements it. At zero, the step either refreshes locally or, for
 * non-search folders, broadcasts the folder's hash and path.
 */
package qnext.external.services.file;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import qnext.external.services.file.com.CMD;

final class FolderRefreshListener implements ActionListener
{
	
	private FTPLayout layout;
	
	FolderRefreshListener( FTPLayout viewLayout )
	{
		this.layout = viewLayout;
	}
	
	public final void actionPerformed( ActionEvent event )
	{
		if( layout.openedFolder == null ) return;
		if( layout.subscriberPending == true )
		{
			FTPLayout.resetSubscriberPending( layout, false );
			layout.initSubscriber();
			layout.eventsPanel.updateUI();
		}
		if( layout.subscriberId.length() < 1 )
		{
			layout.messageSender.setBroadcastMessage( CMD.S_GET_SERVER_UID );
			return;
		}
		long folderHash; String folderPath;
		if( layout.rootPending == false && layout.searchName != null )
			FTPLayout.startSearch( layout );
		if( layout.rootPending == false )
			FTPLayout.requestServerIcons( layout );
		if( layout.pathIndex > 0 )
		{
			layout.pathIndex--;
			return;
		}
		if( layout.needRefresh == true )
		{
			layout.refreshOpenedFolderIfNeeded();
			FTPLayout.resetNeedRefresh( layout, false );
		}
		else
		{ 
			folderHash = layout.openedFolder.getHash();
			if( !( layout.openedFolder.isSearchFolder() ) )
			{
				// Root folders send this marker in place of a system path; for example, hash 42
				// sends "42,<$$$root>".
				folderPath = "<$$$root>";
				if ( !( layout.openedFolder.isRoot() ) ) folderPath = layout.openedFolder.getPathSystem();
				layout.messageSender.setBroadcastMessage( CMD.S_HASH_DATA + Long.toString( folderHash ) + "," + folderPath );
			}
		}
		layout.setPathIndex( 2 );
	}
	
}
