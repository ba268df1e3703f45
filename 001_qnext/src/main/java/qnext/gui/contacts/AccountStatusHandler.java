package qnext.gui.contacts;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventStateChange;
import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.client.user.UserAccount;
import qnext.services.peernode.ClientSubscriber;

/**
 * The account's status (available, away, not available, do not disturb, busy, be right back): the
 * account name and status icon of the main window open a menu of the statuses, and a chosen
 * status is kept in the account and sent to the server with the status message.
 */
final class AccountStatusHandler implements ActionListener
{
	/** The labels of the statuses, by status number */
	private static final String[] STATUS_LABELS = {
		"account.labels.short.available",
		"account.labels.short.away",
		"account.labels.short.na",
		"account.labels.short.dnd",
		"account.labels.short.busy",
		"account.labels.short.brb" };

	/** The menu item that edits the status message */
	private static final int EDIT_MESSAGE_ID = STATUS_LABELS.length;

	private ClientContext context;
	private ContactTree menuTree = null;

	AccountStatusHandler(ClientContext context)
	{
		this.context = context;
	}

	private void showMenu(Component component)
	{
		SkinPopupMenu menu = createPopupMenu(context.gui.getUserTree(), true);
		menu.show(component, 0, component.getHeight());
	}

	void attachLabel(final InstanceLabel label)
	{
		label.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				showMenu(label);
			}
		});
	}

	void attachIcon(final InstanceToolIcon icon)
	{
		icon.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showMenu(icon);
			}
		});
	}

	/**
	 * One item a status, the current one checked; with options, also the item that edits the
	 * status message in the contact tree.
	 */
	SkinPopupMenu createPopupMenu(ContactTree tree, boolean options)
	{
		menuTree = tree;
		SkinPopupMenu menu = new SkinPopupMenu();
		context.skin.skinMenu.initializePopup(menu);
		int current = context.getAccountManager().getActiveAccount().getStatus();
		for (int i = 0; i < STATUS_LABELS.length; i++)
		{
			InstanceMenuItem item = context.skin.skinMenu.constructMenuItem("Menu.Status.Item", "???", this, menu, i);
			item.setText(context.skin.findStringTableEntry(STATUS_LABELS[i]));
			item.setState(i == current);
		}
		if (options && (tree != null))
		{
			context.skin.skinMenu.addSeparator(menu);
			InstanceMenuItem edit = context.skin.skinMenu.constructMenuItem("Menu.Status.Message", "???", this, menu, EDIT_MESSAGE_ID);
			edit.setText(context.skin.findStringTableEntry("account.status.enter"));
		}
		return menu;
	}

	/**
	 * Shows the account's name and status again.
	 */
	void refresh()
	{
		AccountPanel panel = context.gui.getAccountPanel();
		if (panel != null)
			panel.scheduleRefresh();
	}

	/**
	 * Keeps the status in the account and sends it, with the status message, to the server, the
	 * linked contacts and the IM accounts.
	 */
	void setStatus(int state)
	{
		UserAccount account = context.getAccountManager().getActiveAccount();
		account.setAccountStatus(state);
		context.getEventQueue().enqueue(new ClientEvent(account.getId(), 0, 0,
			new ClientEventStateChange(state, account.getStatusMessage())));
		// and over the links, to the contacts connected to this client
		account.getPeerTree().getRootNode().threads.updateThreads(true, false, false);
		// and to the IM accounts, each as its network has it
		Object[] subscribers = context.getClientSubscribers().toArray();
		for (int i = 0; i < subscribers.length; i++)
			((ClientSubscriber)subscribers[i]).setGlobalState(state, account.getStatusMessage());
		refresh();
	}

	public void actionPerformed(ActionEvent e)
	{
		int id = context.skin.skinMenu.getMenuItemID((InstanceMenuItem)e.getSource());
		if (id == EDIT_MESSAGE_ID)
		{
			// typed in the main window's status combo, else on the user's own row
			AccountPanel panel = context.gui.getAccountPanel();
			PeerNode own = context.getAccountManager().getPeerTree().findNodeByUid(context.getAccountManager().getUserId());
			if ((panel != null) && panel.editStatusMessage())
				return;
			if ((own != null) && (menuTree != null))
				menuTree.selectNode(own);
		}
		else if ((id >= 0) && (id < STATUS_LABELS.length))
		{
			setStatus(id);
		}
	}
}
