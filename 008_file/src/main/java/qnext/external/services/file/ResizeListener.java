/*
 * On each resize, rebuilds the layout's path chain and shows each download-folder control only
 * when the component is strictly wider than that control's threshold. The label and download
 * button share one threshold, so a width of 300 against a threshold of 300 hides both.
 */
package qnext.external.services.file;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 *	Listener/responder to when the file share service UI is resized.
 */

final class ResizeListener extends ComponentAdapter
{
	
	private FTPLayout layout;
	
	ResizeListener( FTPLayout viewLayout )
	{
		super();
		this.layout = viewLayout;
	}
	
	@Override
	public final void componentResized( ComponentEvent event )
	{
		layout.updatePathChain();
		int viewWidth = event.getComponent().getWidth();
		layout.downloadFolderLabel.setVisible( viewWidth > layout.hideDownloadFolderButtonWidth );
		layout.downloadFolderButton.setVisible( viewWidth > layout.hideDownloadFolderButtonWidth );
		layout.selectDownloadFolderButton.setVisible( viewWidth > layout.hideSelectDownloadFolderWidth );
		layout.resetDownloadFolderButton.setVisible( viewWidth > layout.hideResetDownloadFolderWidth );
	}
	
}
