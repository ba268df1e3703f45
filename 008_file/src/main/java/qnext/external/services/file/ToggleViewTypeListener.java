/*
 * When the view toggle button is enabled, a click switches the file view's display type; a
 * disabled button leaves the view unchanged.
 */
package qnext.external.services.file;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleViewTypeListener implements ActionListener
{
	
	private FTPLayout layout;
	
	ToggleViewTypeListener( FTPLayout viewLayout )
	{
		this.layout = viewLayout;
	}
	
	public final void actionPerformed( ActionEvent event )
	{
		if ( layout.viewToggleButton.isEnabled() == false ) return;
		layout.viewFiles.toggleViewType();
	}
	
}
