/*
 * Builds the explorer's games page, listing each installed game service as a desk item that can be
 * launched. The constructor creates the chain label, registers the Home/Games path, builds the
 * sidebar options and forces the page to show. showPage reloads the entries from the context's
 * services each time. It keeps only instanced services whose configuration category is "Games" and
 * installs them as a one-group desk collection. Activating a desk item, choosing "Open" from its
 * context menu, or the menu's actionPerformed each look the GameEntry up by desk item ID in
 * entriesById and open a GameHostDialog for it.
 */
package qnext.client.explorer.shares;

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
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import qnext.client.explorer.Explorer;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.izones.GamePackage;
import qnext.client.izones.GameHostDialog;
import qnext.client.server.ClientContext;
import qnext.services.api.LiveExtensionAPI;

public class Games implements IChainItemListener,IDeskItemListener,IOptionListener,IPathListener,ActionListener,Comparator
{
		// References
	private Explorer						explorer;
	private LiveExtensionAPI				liveApi;
	private ClientContext					context;

		// Internal
	private ChainString						gamesChain;
	private DeskItemGroup					gamesGroup;

	/**
	 * Maps a group ID, boxed as Integer, to its path segments. Only GROUP_GAMES is ever put, so a
	 * lookup with any other ID yields null.
	 */
	private Hashtable						paths=new Hashtable();
	/**
	 * Maps a desk item ID to its GameEntry. It is only ever added to, so an ID from an earlier
	 * load stays mapped until a later load puts the same ID again.
	 */
	private Hashtable						entriesById=new Hashtable();

		// Constants
	public static final int					GROUP_GAMES=2;
	
	/** Constructor
	 */
	public Games(ClientContext context,LiveExtensionAPI liveApi,Explorer explorer)
	{
			// Initialize
		this.liveApi=liveApi;
		this.explorer=explorer;
		this.context=context;

			// Create objects
		gamesChain=new ChainString(this,
								   liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.game"),
								   liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.game.tooltip"),
								   GROUP_GAMES);

			// Register paths
		registerPath();

			// Options
		buildOptions();

			// Show the games page
		setChainID(GROUP_GAMES);
	}
	/**
	 * Orders entries by service name, ignoring case; for example "Checkers" comes before "chess"
	 * because 'c' sorts before 's' at the fourth letter.
	 */
	public int compare(GameEntry one,GameEntry two)
	{
		return one.getService().getName().compareToIgnoreCase(two.getService().getName());
	}
	/**
	 * Each call replaces gamesGroup with a fresh group. The fourth GameEntry argument is t+1, the
	 * entry's 1-based position among all services rather than among games only, so these numbers
	 * can have gaps.
	 */
	private void loadGameEntries()
	{
			// Reset
		gamesGroup=new DeskItemGroup("Games",GROUP_GAMES);

			// Initialize
		Object[] instanceds=context.getServices().toArray();
		ArrayList entries=new ArrayList();

			// Load entries
		for (int t=0;t<instanceds.length;t++)
		{
			PeerService instanced=(PeerService)instanceds[t];
			
			// The lookup can find no configuration; the null check below then drops that service.
			PeerConfiguration config=(PeerConfiguration)context.getConfigurations().findConfiguration(instanced.getConfigurationIdentification());
			
			if ((config!=null) && (config.isInstancedService()) && ("Games".equals(config.getInstancedCategory())))
				entries.add(new GameEntry(context,instanced,config,(t+1),this));
		}

			// Build array
		GameEntry[] finals=new GameEntry[entries.size()];
		entries.toArray(finals);
		// No comparator is passed, so this sort relies on GameEntry's own natural ordering.
		Arrays.sort(finals);

			// Add to group
		for (int t=0;t<finals.length;t++)
		{
			// Each item is indexed by ID as it is added, so later desk and menu events can map
			// back to the entry.
			gamesGroup.add(finals[t].getDeskItem());
			entriesById.put(finals[t].getDeskItem().getID(),finals[t]);
		}
	}

	/** Option panel
	 */
	private void buildOptions()
	{
		OptionManager manager=explorer.getOptions();

		// Clearing first keeps the two options from piling up, since this runs from the
		// constructor and again on every rebuild.
		manager.clear();
		manager.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.game.1"));
		manager.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.game.2"));
		manager.build();
	}

	/** Registry
	 */
	private void registerPath()
	{
			// Register paths
		paths.put(new Integer(GROUP_GAMES),new String[] {"Home","Games"});

			// Home
		explorer.getRegistry().add(new PathItem(this,GROUP_GAMES,(String[])paths.get(new Integer(GROUP_GAMES))));
	}
	/**
	 * Rebuilds only when the page's path is not already active, or when forge is true; forge is
	 * also passed on to setDeskCollection. setChainID always passes true.
	 */
	private void showPage(int item,boolean forge)
	{
			// Not active
		if ((!explorer.isActivePath((String[])paths.get(new Integer(item)))) || (forge))
		{
				// Options
			buildOptions();
			loadGameEntries();

				// Create deskcollection
			DeskItemCollection col=new DeskItemCollection("games");

				// Add group to collection
			col.add(gamesGroup);

				// Set new desk collection
			explorer.setDeskCollection(null,col,(String[])paths.get(new Integer(item)),forge);
				
				// Select option
			explorer.getOptions().select(item);
		
				// Main button
			switch (item)
			{
				// Only the games ID appends the chain label and sets the title.
				case GROUP_GAMES:
		
						// Append items
					explorer.appendChain(new ChainString[] {gamesChain});
					
							// Set title
					explorer.setTitle(liveApi.skin.getSkin().findStringTableEntry("live.zone.title.home.game"));
		
					break;
			}
		}
	}
	public void setChainID(int id)
	{
		showPage(id,true);
	}
	public void optionSelected(OptionLabel item)
	{}
	public SkinPopupMenu constructMenu(GameEntry entry)
	{
		SkinPopupMenu menu=new SkinPopupMenu();

			// Initialize
		context.skin.skinMenu.initializePopup(menu);
	
			// Open
		context.skin.skinMenu.constructMenuItem("Menu.Game.Open","???",this,menu,entry.getDeskItem().getID());

		return menu;
	}
	public void chainItemContext(int id,MouseEvent evt)
	{}
	public void chainItemSelected(int id,MouseEvent evt)
	{
		// A null event (a call from code) or a single click cuts the chain back to the games level
		// and moves the registry to the path for id. Double clicks do nothing here.
		if ((evt==null) || (evt.getClickCount()==1))
		{
			explorer.truncateChain(GROUP_GAMES);
				
			explorer.getRegistry().set((String[])paths.get(new Integer(id)));
		}
	}
	public void deskItemKeyPressed(DeskItemView item,KeyEvent evt)
	{}
	public void deskItemKeyReleased(DeskItemView item,KeyEvent evt)
	{}
	public void deskItemKeyTyped(DeskItemView item,KeyEvent evt)
	{}
	public void deskItemRename(DeskItemView item)
	{}
	public void deskItemRenamed(DeskItemView item,String newName)
	{}
	public void deskItemDelete(DeskItemView item)
	{}
	public void deskItemActivated(DeskItemView item,MouseEvent evt)
	{
		deskItemActivate(item);
	}
	private void launchGame(GameEntry entry)
	{
		// entry is null when the ID was never indexed; then nothing is launched.
		if (entry!=null)
		{
			// The local user's UID fills both of the last two package arguments.
			GamePackage pak=new GamePackage(entry.getService().getWizardIcon(),
											entry.getService().getName(),
											entry.getService().getIdentification(),
											context.getLocalUid(),context.getLocalUid());

			// The dialog object is created and not kept; nothing else is done with it here.
			new GameHostDialog(context,context.getMainFrame(),pak);
		}
	}
	public void deskItemActivate(DeskItemView item)
	{
		launchGame((GameEntry)entriesById.get(item.getItem().getID()));
	}
	public void deskItemContext(DeskItemView item,MouseEvent evt)
	{
		GameEntry entry=(GameEntry)entriesById.get(item.getItem().getID());
		
		if (entry!=null)
		{
			SkinPopupMenu menu=constructMenu(entry);
			
			if (menu!=null)
				menu.show(evt.getComponent(),evt.getX(),evt.getY());
		}
	}
	public String deskItemTooltip(DeskItemView item,MouseEvent evt)
	{
		return null;
	}
	public void actionPerformed(ActionEvent evt)
	{
			// Get menu item and its ID
		InstanceMenuItem item=(InstanceMenuItem)evt.getSource();
		// Recovers the ID that constructMenu attached, so the click launches the matching entry.
		int id=context.skin.skinMenu.getMenuItemID(item);

		launchGame((GameEntry)entriesById.get(id));
	}
	public int compare(Object one,Object two)
	{
		return compare((GameEntry)one,(GameEntry)two);
	}
}
