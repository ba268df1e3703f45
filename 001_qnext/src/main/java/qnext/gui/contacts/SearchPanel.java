package qnext.gui.contacts;

import com.zalrelix.skin.SkinWindow;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import qnext.client.server.ClientContext;

/**
 * The search button of the main window ("MAIN.contact.search", an optional part of the skin):
 * a click opens the search (the navigator brings the window up with its find field selected).
 */
public final class SearchPanel extends MouseAdapter
{
	private final ClientContext context;
	private final Component button;

	public SearchPanel(ClientContext context, SkinWindow window)
	{
		this.context = context;
		Object found = window.findComponent("MAIN.contact.search");
		this.button = (found instanceof Component) ? (Component)found : null;
		if (button != null)
			button.addMouseListener(this);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		context.navigator.openSearch();
	}
}
