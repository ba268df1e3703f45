/*
 * When the download button is enabled, a click asks the layout's file view to start downloading; a
 * disabled button makes the click do nothing.
 */
package qnext.external.services.file;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DownloadActionListener implements ActionListener
{
	
	private FTPLayout layout;
	
	DownloadActionListener( FTPLayout viewLayout )
	{
		this.layout = viewLayout;
	}
	
	public final void actionPerformed( ActionEvent event )
	{
		if ( layout.downloadButton.isEnabled() == false ) return;
		layout.viewFiles.startDownloadFiles();
	}
	
}
