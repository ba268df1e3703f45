package qnext.gui.contacts;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;

import javax.swing.JComponent;

import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.client.user.UserAccount;

/**
 * The header of the contact list ("MAIN.friends.header", an optional part of the skin): it
 * tells how many of the known contacts are on line, as the string table's
 * "main.friends.header" puts it (%1 on line, %2 contacts), and is brought up to date as contacts
 * come and go. The contact tree shows it above its rows (ContactTree.setHeaderComponent).
 */
public final class ListHeaderPanel implements PeerEventListener
{
	private final ClientContext context;
	private final InstanceLabel label;

	public ListHeaderPanel(ClientContext context, SkinWindow window)
	{
		this.context = context;
		this.label = (InstanceLabel)window.findComponent("MAIN.friends.header", InstanceLabel.class);
		if (label != null)
		{
			context.events.addListener(this);
			refresh();
		}
	}

	/** The header's component, or null when the skin has none */
	public JComponent getComponent()
	{
		return label;
	}

	public void updateEvent(PeerEvent event)
	{
		if (event instanceof FriendEvent)
			refresh();
	}

	/** Counts the known contacts (one node a uid) and those of them on line. */
	public void refresh()
	{
		UserAccount account = context.getAccountManager().getActiveAccount();
		if (label == null || account == null)
			return;
		ArrayList nodes = account.getPeerTree().getVisibleNodes(false, true, false, false, false, false, false);
		int online = 0;
		for (int i = 0; i < nodes.size(); i++)
		{
			if (((PeerNode)nodes.get(i)).isOnline())
				online++;
		}
		String text = context.skin.findStringTableEntry("main.friends.header");
		text = Toolbox.replaceAll(text, "%1", String.valueOf(online));
		text = Toolbox.replaceAll(text, "%2", String.valueOf(nodes.size()));
		label.setText(text);
	}
}
