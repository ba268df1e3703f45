/*
 * Drives the home view of the explorer. It creates the desk items, their four groups, the chain
 * links, the sidebar options and the path registrations, then reacts to clicks on any of them.
 * Sidebar options and a hidden frame call setChainID directly, and chain clicks go through the
 * path registry. setChainID rebuilds the options, shows the chosen group's collection, selects its
 * option and sets the chain and title. Activating a desk item opens the matching module or menu,
 * and the last constructed Home is kept in a static field for callers such as LiveDesktop.
 */
package qnext.client.explorer;

import com.zalrelix.explorer.DeskItemCollection;
import com.zalrelix.explorer.DeskItemView;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.explorer.IPathListener;
import com.zalrelix.explorer.PathItem;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.chain.IChainItemListener;
import com.zalrelix.explorer.sidebar.IOptionListener;
import com.zalrelix.explorer.sidebar.OptionLabel;
import com.zalrelix.explorer.sidebar.OptionManager;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import qnext.client.dialog.PromptDialog;
import qnext.client.explorer.help.Help;
import qnext.client.explorer.settings.Settings;
import qnext.client.explorer.shares.Browse;
import qnext.client.explorer.shares.Games;
import qnext.client.explorer.shares.Shares;
import qnext.client.explorer.skins.Skins;
import qnext.client.implement.HTTPApplication;
import qnext.client.implement.HTTPHelpDesk;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.ClientContext;
import qnext.client.user.Zone;
import qnext.services.api.LiveExtensionAPI;

public class Home implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener
{
   private Explorer explorer;
   private LiveExtensionAPI api;
   private DesktopGroups groups;
   private ChainString applicationChain;
   private ChainString sharingChain;
   private ChainString settingsChain;
   /**
    * Maps each group ID to its path; the same arrays are registered with the path registry and
    * passed to isActivePath and setDeskCollection.
    */
   private Hashtable pathsById = new Hashtable();
   private ClientContext server;
   /**
    * Set at the end of the constructor, so it stays null until the first Home finishes building
    * and afterwards points at the newest one.
    */
   private static Home instance;
   /**
    * True only while displayShares runs, so its internal chain selection skips the trial prompt.
    */
   private boolean suppressChainSelect = false;

   /**
    * Order matters here. explorer.initialize creates the registry and option manager that
    * registerPaths, initializeOptions and getOptions use. setChainID needs pathsById filled by
    * registerPaths first.
    */
   public Home(LiveExtensionAPI api, LiveDesktop extension, Explorer explorer)
   {
      this.api = api;
      this.explorer = explorer;
      this.server = explorer.getServer();
      DesktopItems items = new DesktopItems(api.skin.getSkin(), this);
      groups = new DesktopGroups(api.skin.getSkin(), items);
      // The home link carries -2, which chainItemSelected maps to GROUP_ALL; the other links reuse
      // group IDs 2, 3 and 4.
      ChainString chain = new ChainString(this, api.skin.getSkin().findStringTableEntry("live.zone.chain.home"), api.skin.getSkin().findStringTableEntry("live.zone.chain.home.tooltip"), -2);
      sharingChain = new ChainString(this, api.skin.getSkin().findStringTableEntry("live.zone.chain.home.sharing"), api.skin.getSkin().findStringTableEntry("live.zone.chain.home.sharing.tooltip"), 2);
      applicationChain = new ChainString(this, api.skin.getSkin().findStringTableEntry("live.zone.chain.home.application"), api.skin.getSkin().findStringTableEntry("live.zone.chain.home.application.tooltip"), 3);
      settingsChain = new ChainString(this, api.skin.getSkin().findStringTableEntry("live.zone.chain.home.settings-help"), api.skin.getSkin().findStringTableEntry("live.zone.chain.home.settings-help.tooltip"), 4);
      explorer.initialize(extension.getZonePanel(), chain, api.skin.getSkin().findStringTableEntry("live.zone.title.home"));
      registerPaths();
      setChainID(DesktopGroups.GROUP_ALL);
      initializeOptions();
      // initializeOptions just cleared the selection that setChainID may have made, so the All
      // option is selected again.
      explorer.getOptions().select(DesktopGroups.GROUP_ALL);
      instance = this;
      // Whenever the main frame is hidden, the view returns to the All group.
      server.getFrame().addComponentListener(new ComponentAdapter()
      {
         public void componentHidden(ComponentEvent e)
         {
            setChainID(DesktopGroups.GROUP_ALL); // swap to home tab
         }
      });
   }

   public static Home getInstance() { return instance; }

   private void registerPaths()
   {
      // Keys autobox to Integer, and get(int) lookups autobox the same way, so an unregistered ID
      // yields null.
      pathsById.put(DesktopGroups.GROUP_ALL, new String[]{"Home"});
      pathsById.put(DesktopGroups.GROUP_SHARING, new String[]{"Home", "Sharing"});
      pathsById.put(DesktopGroups.GROUP_APPLICATIONS, new String[]{"Home", "Applications"});
      pathsById.put(DesktopGroups.GROUP_SETTINGS, new String[]{"Home", "Settings and Help"});
      explorer.getRegistry().add(new PathItem(this, DesktopGroups.GROUP_ALL, (String[])pathsById.get(DesktopGroups.GROUP_ALL)));
      explorer.getRegistry().add(new PathItem(this, DesktopGroups.GROUP_SHARING, (String[])pathsById.get(DesktopGroups.GROUP_SHARING)));
      explorer.getRegistry().add(new PathItem(this, DesktopGroups.GROUP_APPLICATIONS, (String[])pathsById.get(DesktopGroups.GROUP_APPLICATIONS)));
      explorer.getRegistry().add(new PathItem(this, DesktopGroups.GROUP_SETTINGS, (String[])pathsById.get(DesktopGroups.GROUP_SETTINGS)));
   }

   /**
    * Clears and refills the sidebar: three text entries added without a listener or ID, then one
    * entry per group with this as listener, so optionSelected receives the group ID.
    */
   public void initializeOptions()
   {
      OptionManager options = explorer.getOptions();
      options.clear();
      options.add(api.skin.getSkin().findStringTableEntry("live.zone.option.home.1"));
      options.add(api.skin.getSkin().findStringTableEntry("live.zone.option.home.2"));
      options.add(api.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
      options.add(this, DesktopGroups.GROUP_ALL, api.skin.getSkin().findStringTableEntry("live.zone.option.all"));
      options.add(this, DesktopGroups.GROUP_SHARING, api.skin.getSkin().findStringTableEntry("live.zone.option.sharing"));
      options.add(this, DesktopGroups.GROUP_APPLICATIONS, api.skin.getSkin().findStringTableEntry("live.zone.option.applications"));
      options.add(this, DesktopGroups.GROUP_SETTINGS, api.skin.getSkin().findStringTableEntry("live.zone.option.settings"));
      options.build();
   }

   /**
    * Does nothing when the group's path is already active. Otherwise the new collection holds the
    * group itself as its single entry. The chain becomes empty for All or the one matching link
    * for the other groups.
    */
   public void setChainID(int id)
   {
      if (explorer.isActivePath((String[])pathsById.get(id)) == false)
      {
         initializeOptions();
         DeskItemCollection collection = new DeskItemCollection("home");
         collection.add(groups.IDToItem(id));
         // Passing a null CollectionListener tells the previous listener its content is removed
         // and leaves none installed for this view.
         explorer.setDeskCollection(null, collection, (String[])pathsById.get(id), false);
         explorer.getOptions().select(id);
         switch (id)
         {
            case DesktopGroups.GROUP_ALL:
               explorer.setChain(new ChainString[]{});
               explorer.setTitle(api.skin.getSkin().findStringTableEntry("live.zone.title.home"));
               break;
            case DesktopGroups.GROUP_SHARING:
               explorer.setChain(new ChainString[]{sharingChain});
               explorer.setTitle(api.skin.getSkin().findStringTableEntry("live.zone.title.home.sharing"));
               break;
            case DesktopGroups.GROUP_APPLICATIONS:
               explorer.setChain(new ChainString[]{applicationChain});
               explorer.setTitle(api.skin.getSkin().findStringTableEntry("live.zone.title.home.application"));
               break;
            case DesktopGroups.GROUP_SETTINGS:
               explorer.setChain(new ChainString[]{settingsChain});
               explorer.setTitle(api.skin.getSkin().findStringTableEntry("live.zone.title.home.settings-help"));
               break;
         }
      }
   }

   public void optionSelected(OptionLabel option)
   {
      setChainID(option.getID());
   }

   public void chainItemContext(int id, MouseEvent event)
   {

   }

   /**
    * Acts on single clicks, or on direct calls with a null event. In trial mode, outside
    * displayShares, it shows the prompt dialog instead of navigating; otherwise it sets the
    * registry path for the ID, turning the home link's -2 into GROUP_ALL.
    */
   public void chainItemSelected(int id, MouseEvent event)
   {
      if (event == null || event.getClickCount() == 1)
         if (ClientContext.isTrial() && !suppressChainSelect)
            new PromptDialog(server, server.getParentWindow()).show();
         else
            explorer.getRegistry().set((String[])pathsById.get(id == -2 ? DesktopGroups.GROUP_ALL : id));
   }

   /**
    * When createPeerNodeMenu returns null nothing happens; otherwise the action string is sent
    * with 0 as its first argument.
    */
   private void gotoMenu(String module, String action)
   {
      PeerNodeMenu menu = server.createPeerNodeMenu(module);
      if (menu != null)
         menu.actionPerformed(0, action);
   }

   public void deskItemKeyPressed(DeskItemView view, KeyEvent event)
   {

   }

   public void deskItemKeyReleased(DeskItemView view, KeyEvent event)
   {

   }

   public void deskItemKeyTyped(DeskItemView view, KeyEvent event)
   {

   }

   public void deskItemDelete(DeskItemView DeskItemView)
   {

   }

   public void deskItemRenamed(DeskItemView DeskItemView, String value)
   {

   }

   public void deskItemRename(DeskItemView DeskItemView)
   {

   }

   /**
    * ITEM_SHARED is 1, the same value as GROUP_ALL, so the chain call selects the Home path before
    * the Shares view is built. The flag makes that call skip the trial prompt.
    */
   public void displayShares()
   {
      suppressChainSelect = true;
      chainItemSelected(DesktopItems.ITEM_SHARED, null);
      new Shares(server, api, explorer);
      server.getFrame().getSkinContentPane().resizeComponents();
      suppressChainSelect = false;
   }

   /**
    * Like displayShares but without the flag, so in trial mode the prompt dialog appears instead
    * of the path change; the new Shares view is then told which zone to edit.
    */
   public void editShare(Zone zone)
   {
      chainItemSelected(DesktopItems.ITEM_SHARED, null);
      Shares shares = new Shares(server, api, explorer);
      server.getFrame().getSkinContentPane().resizeComponents();
      shares.editShare(zone);
   }

   /**
    * Delegates with a null mouse event; deskItemActivated never reads the event.
    */
   public void deskItemActivate(DeskItemView view)
   {
      deskItemActivated(view, null);
   }

   /**
    * Dispatches on the item ID, and IRC and unknown IDs do nothing. Six items open their module by
    * constructing its view with the server, API and explorer. Video and audio send different
    * actions to the same module's menu. My PC acts only when the accounts object is an
    * HTTPApplication.
    */
   public void deskItemActivated(DeskItemView view, MouseEvent event)
   {
      switch (view.getItem().getID())
      {
         default:
         case DesktopItems.ITEM_IRC:
            break;
         case DesktopItems.ITEM_SHARED:
            new Shares(server, api, explorer);
            break;
         case DesktopItems.ITEM_BROWSE:
            new Browse(server, api, explorer);
            break;
         case DesktopItems.ITEM_SEARCH:
            server.navigator.showSearch();
            break;
         case DesktopItems.ITEM_VIDEO_CONFERENCE:
            gotoMenu("Video Conference", "show.video");
            break;
         case DesktopItems.ITEM_AUDIO_CONFERENCE:
            gotoMenu("Video Conference", "show.audio");
            break;
         case DesktopItems.ITEM_GAMES:
            new Games(server, api, explorer);
            break;
         case DesktopItems.ITEM_SETTINGS:
            new Settings(server, api, explorer);
            break;
         case DesktopItems.ITEM_HELP:
            new Help(server, api, explorer);
            break;
         case DesktopItems.ITEM_SKINS:
            new Skins(server, api, explorer);
            break;
         case DesktopItems.ITEM_MYPC:
            HTTPHelpDesk helpDesk = server.getAccounts();
            if (helpDesk instanceof HTTPApplication)
               ((HTTPApplication)helpDesk).showProperties();
            break;
      }
   }

   public void deskItemContext(DeskItemView view, MouseEvent event)
   {
   }

   public String deskItemTooltip(DeskItemView DeskItemView, MouseEvent e)
   {
      return null;
   }
}
