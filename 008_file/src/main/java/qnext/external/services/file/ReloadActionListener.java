/*
 * Shows the layout's view popup on every action event, without checking any button state.
 */
package qnext.external.services.file;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReloadActionListener implements ActionListener
{
	
	private FTPLayout layout;
	
	ReloadActionListener( FTPLayout viewLayout )
	{
		this.layout = viewLayout;
	}
	
	public final void actionPerformed( ActionEvent event )
	{
		layout.showViewPopup();
	}
	
}
