/*
 * When the upload button is enabled, a click starts the layout's folder upload; otherwise the
 * event is ignored.
 */
package qnext.external.services.file;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FolderUploadActionListener implements ActionListener
{
	
	private FTPLayout layout;
	
	FolderUploadActionListener( FTPLayout viewLayout )
	{
		this.layout = viewLayout;
	}

	public final void actionPerformed( ActionEvent event )
	{
		if ( layout.uploadButton.isEnabled() == false ) return;
		layout.folderUploadToolClick();
	}
	
}
