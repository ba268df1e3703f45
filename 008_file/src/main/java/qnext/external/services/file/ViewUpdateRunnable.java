/*
 * Applies the pending view changes flagged on the layout, and does nothing once the client is
 * closed. Each flag is cleared before its work runs. The first run builds the layout, and a
 * pending scroll restores the saved viewport position. A list refresh updates the path chain, tool
 * icons, sorting and file view, while an icon refresh only updates the file view.
 */
package qnext.external.services.file;

import java.awt.Point;

import javax.swing.JPanel;

/**
 *	Runnable that updates the view of files in the file share service.
 */

final class ViewUpdateRunnable implements Runnable
{
	
	private FTPLayout layout;
	private JPanel panel;
	
	ViewUpdateRunnable( FTPLayout viewLayout, JPanel viewLayoutView )
	{
		layout = viewLayout;
		panel = viewLayoutView;
	}
	
	public final void run()
	{
		if( layout.clientClosed == true ) return;
		
		panel.setFocusable( true );	
		panel.setEnabled( true );
		if( layout.firstLoad == true ) 
		{ 
			FTPLayout.resetFirstLoad( layout, false ); 
			FTPLayout.initLayout( layout ); //builds the components and icons
		}
		if( layout.scrollPending == true ) 
		{
			FTPLayout.resetScrollPending( layout, false );
			layout.viewScrollPane.getViewport().setViewPosition( new Point( layout.viewScrollX, layout.viewScrollY ) );
		}
		if( layout.refreshListNeeded == true ) 
		{
			FTPLayout.resetRefreshListNeeded( layout, false );
			layout.updatePathChain();
			layout.setToolIconStatus();
			layout.applySortState();
			layout.viewFiles.updateViewGUI();
		}
		if( layout.refreshIconsNeeded == true ) 
		{ 
			FTPLayout.resetRefreshIconsNeeded( layout, false );
			layout.viewFiles.updateViewGUI(); 
		}
	}
}
