package qnext.external.services.file;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Lets the user pick the download folder. The event contents are ignored.
 */
final class LayoutActionListener implements ActionListener
{
	
	private FTPLayout layout;
	
	LayoutActionListener( FTPLayout viewLayout )
	{
		this.layout = viewLayout;
	}
	
	public final void actionPerformed( ActionEvent event )
	{
		FTPLayout.browseHomePath( layout );
	}
	
}
