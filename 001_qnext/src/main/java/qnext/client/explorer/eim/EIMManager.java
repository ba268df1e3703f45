/*
 * Runs the messenger-account page: a sidebar of networks to add, and desk items for the accounts
 * already on the client. Every account change goes through the peer node Instant Message API as a
 * command array (queryAccount, addAccount, editAccount, removeAccount). Adding or removing an
 * account rebuilds the whole page through setChainID. The paths table feeds the explorer's
 * registry and chain, while entries maps desk-item IDs to their EIMEntry so that delete, activate
 * and context-menu events can find the account. The constructor must register the root path before
 * the first setChainID, which looks that path up.
 */
package qnext.client.explorer.eim;

import com.zalrelix.explorer.DeskItemCollection;
import com.zalrelix.explorer.DeskItemGroup;
import com.zalrelix.explorer.DeskItemView;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.explorer.IPathListener;
import com.zalrelix.explorer.PathItem;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.chain.IChainItemListener;
import com.zalrelix.explorer.sidebar.IOptionListener;
import com.zalrelix.explorer.sidebar.OptionLabel;
import com.zalrelix.explorer.sidebar.OptionManager;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JComponent;

import qnext.client.explorer.Explorer;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.server.ClientContext;
import qnext.services.peernode.ClientSubscriber;

public class EIMManager implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener, ActionListener
{

	/*
	 * ====================================================================================
	 * Data Members
	 * ====================================================================================
	 */

	private static final String DESK_ITEM_KEY = "DESKITEM";

	/**
	 * The only chain ID with a registered path; the home item's -2 is mapped onto it when
	 * selected.
	 */
	private static final int CHAIN_ROOT_ID = 1;

	/**
	 * Menu IDs given to constructMenuItem and matched in actionPerformed.
	 */
	private static final int MENU_PROPERTIES_ID = 101;
	private static final int MENU_REMOVE_ID = 102;

	/**
	 * Option IDs given to the sidebar and matched in optionSelected; each of the nine network IDs
	 * maps to one account type string, and OPTION_CONTINUE closes the page.
	 */
	public static final int OPTION_MSN = 2;
	public static final int OPTION_ICQ = 3;
	public static final int OPTION_AIM = 4;
	public static final int OPTION_YAHOO = 5;
	public static final int OPTION_GOOGLE = 6;
	public static final int OPTION_ICHAT = 7;
	public static final int OPTION_JABBER = 8;
	public static final int OPTION_FACEBOOK = 9;
	public static final int OPTION_MYSPACE = 10;
	public static final int OPTION_CONTINUE = 11;

	private Explorer explorer;
	private DeskItemGroup deskItemGroup;
	/**
	 * Maps a chain ID, boxed as Integer, to its path segments; only CHAIN_ROOT_ID is ever put, so
	 * lookups for other IDs give null.
	 */
	private Hashtable paths = new Hashtable();
	private ClientContext context;
	private EIMFrame frame;
	/**
	 * Maps a desk-item ID to its EIMEntry; loadAccounts fills it and the delete and activate
	 * handlers read it.
	 */
	private Hashtable entries = new Hashtable();

	/*
	 * ====================================================================================
	 * Construction
	 * ====================================================================================
	 */

	public EIMManager(final ClientContext context, final EIMFrame frame, final Explorer explorer)
	{
		this.explorer = explorer;
		this.context = context;
		this.frame = frame;
		// -2 is the ID of the chain's home item
		final ChainString root = new ChainString(this, context.skin.findStringTableEntry("addeim.home"), context.skin.findStringTableEntry("addeim.home.tooltip"), -2);
		explorer.initialize(frame.getContentPanel(), root, context.skin.findStringTableEntry("addeim.header"));
		// Order matters: setChainID reads paths.get(ID), which only registerRootPath fills.
		registerRootPath();
		setChainID(CHAIN_ROOT_ID);
	}

	/*
	 * ====================================================================================
	 * Support Methods
	 * ====================================================================================
	 */

	private void registerRootPath()
	{
		// The int key is autoboxed to Integer, which matches the boxing done by every later
		// paths.get.
		paths.put(CHAIN_ROOT_ID, new String[]
		{ "Messengers" });

		explorer.getRegistry().add(new PathItem(this, CHAIN_ROOT_ID, (String[]) paths.get(CHAIN_ROOT_ID)));
	}

	/*
	 * ====================================================================================
	 * System Support Methods
	 * ====================================================================================
	 */

	public void initializeOptions()
	{
		final OptionManager options = explorer.getOptions();
		// Cleared first because setChainID calls this on every rebuild; without it, each add or
		// remove would repeat the list.
		options.clear();

		// -----------------------
		// Messenger options
		// -----------------------

		options.add(context.skin.findStringTableEntry("addeim.help.1"));
		options.add(context.skin.findStringTableEntry("live.zone.option.empty"));
		options.add(this, OPTION_MSN, context.skin.findStringTableEntry("addeim.msn"), Skin.findImage("Menu.Container.Add.IM.MSN"));
		options.add(this, OPTION_ICQ, context.skin.findStringTableEntry("addeim.icq"), Skin.findImage("Menu.Container.Add.IM.ICQ"));
		options.add(this, OPTION_AIM, context.skin.findStringTableEntry("addeim.aim"), Skin.findImage("Menu.Container.Add.IM.AIM"));
		options.add(this, OPTION_YAHOO, context.skin.findStringTableEntry("addeim.yahoo"), Skin.findImage("Menu.Container.Add.IM.Yahoo"));
		options.add(this, OPTION_GOOGLE, context.skin.findStringTableEntry("addeim.google"), Skin.findImage("Menu.Container.Add.IM.Google"));
		options.add(this, OPTION_ICHAT, context.skin.findStringTableEntry("addeim.ichat"), Skin.findImage("Menu.Container.Add.IM.IChat"));
		options.add(this, OPTION_JABBER, context.skin.findStringTableEntry("addeim.jabber"), Skin.findImage("Menu.Container.Add.IM.Jabber"));
		options.add(this, OPTION_FACEBOOK, context.skin.findStringTableEntry("addeim.facebook"), Skin.findImage("Menu.Container.Add.IM.Facebook"));
		options.add(this, OPTION_MYSPACE, context.skin.findStringTableEntry("addeim.myspace"), Skin.findImage("Menu.Container.Add.IM.Myspace"));
		options.add(context.skin.findStringTableEntry("live.zone.option.empty"));
		options.add(this, OPTION_CONTINUE, context.skin.findStringTableEntry("addeim.continue"), Skin.findImage("Protocol.Account.Active"));

		options.build();
	}

	/*
	 * ====================================================================================
	 * Build Virtual Folder / Items
	 * ====================================================================================
	 */

	private void loadAccounts()
	{
		// A fresh group replaces the previous one on every call, so the page shows only what
		// queryAccount returns now.
		deskItemGroup = new DeskItemGroup("IM", 1);

		// queryAccount returns an Object that is cast to an array of subscribers; an empty array
		// leaves the group empty.
		final ClientSubscriber[] subscribers = (ClientSubscriber[]) PeerNodeAPI.accessPeerNodeAPI(context, "Instant Message").perform(new Object[]
		{ "queryAccount" });

		final EIMEntry[] entrys = new EIMEntry[subscribers.length];
		for (int i = 0; i < subscribers.length; i++)
		{
			// Entries are numbered from 1 in query order: three subscribers get 1, 2 and 3.
			entrys[i] = new EIMEntry(context, subscribers[i], i + 1, this);
		}

		for (int i = 0; i < entrys.length; i++)
		{
			// Keyed by the desk item's own ID, the same value the view handlers read from
			// itemView.getItem().getID(); a repeated ID replaces the earlier entry.
			entries.put(entrys[i].getDeskItem().getID(), entrys[i]);
			deskItemGroup.add(entrys[i].getDeskItem());
		}
	}

	/*
	 * ====================================================================================
	 * List, Chain and Desk Item Methods
	 * ====================================================================================
	 */

	public void setChainID(final int ID)
	{
		// Every call rebuilds the options and reloads the accounts before the view is set,
		// whatever the ID.
		initializeOptions();
		loadAccounts();

		final DeskItemCollection collection = new DeskItemCollection("IM");
		collection.add(deskItemGroup);
		// The path is looked up by ID, so any ID other than CHAIN_ROOT_ID passes null.
		explorer.setDeskCollection(null, collection, (String[]) paths.get(ID), true);

		switch (ID)
		{
		// Only the root sets a title; other IDs keep the current one.
		case CHAIN_ROOT_ID:
			explorer.setTitle(context.skin.findStringTableEntry("addeim.header"));
			break;
		default:
			break;
		}

		// Lays out the pane again after its content changed, so the new desk items and options get
		// sized.
		frame.getSkinFrame().getSkinContentPane().resizeComponents();
	}

	private void addAccount(final String type)
	{
		// The setup window is passed as the parent and the account type as the network string; the
		// page is rebuilt once perform returns.
		PeerNodeAPI.accessPeerNodeAPI(context, "Instant Message").perform(new Object[]
		{ "addAccount", frame.getSkinFrame(), type, Boolean.valueOf(false) });
		setChainID(CHAIN_ROOT_ID);
	}

	/*
	 * ====================================================================================
	 * Public Interfaces
	 * ====================================================================================
	 */

	/** Option actions */
	public void optionSelected(final OptionLabel label)
	{
		// Each network option adds an account of the matching type; Continue adds nothing and only
		// hides the explorer's window.
		switch (label.getID())
		{
		case OPTION_MSN:
		{
			addAccount("msn");
			break;
		}

		case OPTION_ICQ:
		{
			addAccount("icq");
			break;
		}

		case OPTION_AIM:
		{
			addAccount("aim");
			break;
		}

		case OPTION_YAHOO:
		{
			addAccount("yahoo");
			break;
		}

		case OPTION_GOOGLE:
		{
			addAccount("google");
			break;
		}

		case OPTION_ICHAT:
		{
			addAccount("ichat");
			break;
		}

		case OPTION_JABBER:
		{
			addAccount("jabber");
			break;
		}

		case OPTION_FACEBOOK:
		{
			addAccount("facebook");
			break;
		}

		case OPTION_MYSPACE:
		{
			addAccount("myspace");
			break;
		}

		case OPTION_CONTINUE:
		{
			explorer.getWindow().setVisible(false);
			break;
		}
		}
	}

	/** Chain actions */
	public void chainItemContext(final int ID, final MouseEvent event)
	{
		;
	}

	public void chainItemSelected(final int ID, final MouseEvent event)
	{
		// A null event or a single click moves the registry; double clicks and higher counts are
		// ignored.
		if (event == null || event.getClickCount() == 1)
		{
			// The home item's -2 maps to the root path; any other unregistered ID passes null to
			// the registry.
			explorer.getRegistry().set((String[]) paths.get(ID == -2 ? CHAIN_ROOT_ID : ID));
		}
	}

	/** Desk item actions */
	public void deskItemKeyPressed(final DeskItemView itemView, final KeyEvent event)
	{
		// Key and rename events, like chain context clicks, are ignored on this page.
		;
	}

	public void deskItemKeyReleased(final DeskItemView itemView, final KeyEvent event)
	{
		;
	}

	public void deskItemKeyTyped(final DeskItemView itemView, final KeyEvent event)
	{
		;
	}

	public void deskItemRename(final DeskItemView itemView)
	{
		;
	}

	public void deskItemRenamed(final DeskItemView itemView, final String newText)
	{
		;
	}

	private void removeAccount(final ClientSubscriber subscriber)
	{
		// An entry without an account is skipped, so no command is sent and the page is not
		// rebuilt.
		if (subscriber != null)
		{
			PeerNodeAPI.accessPeerNodeAPI(context, "Instant Message").perform(new Object[]
			{ "removeAccount", subscriber });
			setChainID(CHAIN_ROOT_ID);
		}
	}

	public void deskItemDelete(final DeskItemView itemView)
	{
		// Views whose ID has no entry are ignored.
		final EIMEntry entry = (EIMEntry) entries.get(itemView.getItem().getID());
		if (entry != null)
		{
			removeAccount(entry.getAccount());
		}
	}

	private void editAccount(final ClientSubscriber subscriber)
	{
		if (subscriber != null)
		{
			PeerNodeAPI.accessPeerNodeAPI(context, "Instant Message").perform(new Object[]
			{ "editAccount", frame.getSkinFrame(), subscriber, Boolean.valueOf(false) });
		}
	}

	public void deskItemActivate(final DeskItemView itemView)
	{
		final EIMEntry entry = (EIMEntry) entries.get(itemView.getItem().getID());
		if (entry != null)
		{
			editAccount(entry.getAccount());
		}
	}

	/**
	 * Mouse activation and the Properties menu both end in deskItemActivate, which sends
	 * editAccount without rebuilding the page.
	 */
	public void deskItemActivated(final DeskItemView itemView, final MouseEvent event)
	{
		deskItemActivate(itemView);
	}

	/** Context menu actions */

	private InstanceMenuItem createMenuItem(final SkinPopupMenu menu, final String name, final int mid, final DeskItemView view)
	{
		// This manager is the menu item's listener, so clicks on the item reach actionPerformed
		// with the item as the source.
		final InstanceMenuItem item = context.skin.skinMenu.constructMenuItem(name, "???", this, menu, mid);
		item.putClientProperty(DESK_ITEM_KEY, view);
		return item;
	}

	private SkinPopupMenu buildContextMenu(final DeskItemView view)
	{
		final SkinPopupMenu menu = new SkinPopupMenu();
		context.skin.skinMenu.initializePopup(menu);
		menu.add(createMenuItem(menu, "Menu.Container.EIM.Remove", MENU_REMOVE_ID, view));
		context.skin.skinMenu.addSeparator(menu);
		menu.add(createMenuItem(menu, "Menu.Container.EIM.Properties", MENU_PROPERTIES_ID, view));
		return menu;
	}

	public void deskItemContext(final DeskItemView itemView, final MouseEvent event)
	{
		try
		{
			// Any failure while building or showing the popup is printed and swallowed, so the
			// mouse event returns normally.
			final SkinPopupMenu menu = buildContextMenu(itemView);
			// The popup is shown at the click point only while the clicked component is visible.
			if (menu != null && event.getComponent().isVisible())
			{
				new MenuHost((JComponent) event.getComponent(), menu);
				menu.show(event.getComponent(), event.getX(), event.getY());
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	public String deskItemTooltip(final DeskItemView itemView, final MouseEvent event)
	{
		return null;
	}

	public void actionPerformed(final ActionEvent event)
	{

		// The menu ID and the view stored by createMenuItem both come from the event source, which
		// the casts require to be an InstanceMenuItem.
		final int menuID = context.skin.skinMenu.getMenuItemID((InstanceMenuItem) event.getSource());
		final DeskItemView itemView = (DeskItemView) ((InstanceMenuItem) event.getSource()).getClientProperty(DESK_ITEM_KEY);

		switch (menuID)
		{
		// Properties and Remove reuse the activation and delete handlers, so the menu and direct
		// actions behave alike.
		case MENU_PROPERTIES_ID:
		{
			deskItemActivate(itemView);
			break;
		}

		case MENU_REMOVE_ID:
		{
			deskItemDelete(itemView);
			break;
		}
		}
	}

}
