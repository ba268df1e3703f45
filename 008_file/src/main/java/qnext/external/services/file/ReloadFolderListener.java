package qnext.external.services.file;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReloadFolderListener implements ActionListener
{
	
	private FTPLayout layout;
	
	ReloadFolderListener( FTPLayout viewLayout )
	{
		this.layout = viewLayout;
	}
	
	public final void actionPerformed( ActionEvent event )
	{
		// Recreates the home folder, makes it the download path, then shows and saves it.
		layout.createFilesDirectory();
		layout.setDownloadFolderPath( layout.homeFolderPath ); 
		FTPLayout.changeHomePath( layout, layout.homeFolderPath );
	}
	
}
