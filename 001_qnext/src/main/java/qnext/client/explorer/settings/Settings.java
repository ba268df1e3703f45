/*
 * Builds the Settings area of the explorer. It holds seven desk items, a sidebar option list, and
 * a Home/Settings path registered with the explorer registry. The constructor creates the chain
 * label and items and registers the path, then shows the area through setChainID, which rebuilds
 * the desk, options, chain and title only when that path is not already active. Activating an item
 * either calls a client.gui editor or opens a peer service's property menu through openPeerMenu.
 * Selecting the chain label truncates the chain and sets the registry path again.
 */
package qnext.client.explorer.settings;

import com.zalrelix.explorer.DeskItem;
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
import com.zalrelix.skin.Skin;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import qnext.client.explorer.Explorer;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.ClientContext;
import qnext.services.api.LiveExtensionAPI;

public class Settings implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener {
  /**
   * GROUP_SETTINGS keys the desk group, the sidebar option, the chain label and the paths table.
   * Item IDs are compared only against desk item IDs, so ID_ACCOUNT also being 2 causes no clash
   * in this class.
   */
  public static final int GROUP_SETTINGS = 2;
  public static final int ID_CONTACT = 1;
  public static final int ID_ACCOUNT = 2;
  public static final int ID_OPTIONS = 3;

  /**
   * IDs 4 to 7 open peer service property menus through openPeerMenu rather than client.gui
   * editors.
   */
  public static final int ID_AUDIO = 4;
  public static final int ID_VIDEO = 5;
  public static final int ID_IM = 6;
  public static final int ID_FILE = 7;

  private Explorer explorer;
  private LiveExtensionAPI liveApi;
  private ClientContext client;
  private ChainString settingsChain;
  private DeskItemGroup settingsGroup;
  /**
   * Maps Integer group IDs to path segment arrays. Integer keys compare by value, so lookups built
   * with new Integer(id) find the entry stored by registerPath.
   */
  private Hashtable paths;

  /**
   * setChainID adds settingsGroup and looks up the path by GROUP_SETTINGS, so buildDeskItems and
   * registerPath must run before it.
   */
  public Settings(ClientContext client, LiveExtensionAPI liveApi, Explorer explorer) {
    this.paths = new Hashtable();
    this.liveApi = liveApi;
    this.explorer = explorer;
    this.client = client;
    this.settingsChain = new ChainString(this, liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.settings"), liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.settings.tooltip"), GROUP_SETTINGS);
    buildDeskItems();
    registerPath();
    buildOptions();
    setChainID(GROUP_SETTINGS);
  }

  private void buildDeskItems() {
    settingsGroup = new DeskItemGroup("Settings", GROUP_SETTINGS);
    // Every item passes this class as its listener, so activation comes back to deskItemActivated
    // carrying the ID set here.
    settingsGroup.add(new DeskItem(ID_CONTACT, Skin.findImage("Image.Explorer.Home.Contacts"), client.strings.findStringTableEntry("live.zone.item.settings.contacts.tag"), this, client.strings.findStringTableEntry("live.zone.item.settings.contacts.tooltip"), client.strings.findStringTableEntry("live.zone.item.menu.open.elipsis")));
    settingsGroup.add(new DeskItem(ID_ACCOUNT, Skin.findImage("Image.Explorer.Home.Account"), client.strings.findStringTableEntry("live.zone.item.settings.account.tag"), this, client.strings.findStringTableEntry("live.zone.item.settings.account.tooltip"), client.strings.findStringTableEntry("live.zone.item.menu.open.elipsis")));
    settingsGroup.add(new DeskItem(ID_OPTIONS, Skin.findImage("Image.Explorer.Home.Settings"), client.strings.findStringTableEntry("live.zone.item.settings.options.tag"), this, client.strings.findStringTableEntry("live.zone.item.settings.options.tooltip"), client.strings.findStringTableEntry("live.zone.item.menu.open.elipsis")));

    settingsGroup.add(new DeskItem(ID_AUDIO, Skin.findImage("Image.Explorer.Home.Audio"), client.strings.findStringTableEntry("live.zone.item.settings.audio.tag"), this, client.strings.findStringTableEntry("live.zone.item.settings.audio.tooltip"), client.strings.findStringTableEntry("live.zone.item.menu.open.elipsis")));
    settingsGroup.add(new DeskItem(ID_VIDEO, Skin.findImage("Image.Explorer.Home.Video"), client.strings.findStringTableEntry("live.zone.item.settings.video.tag"), this, client.strings.findStringTableEntry("live.zone.item.settings.video.tooltip"), client.strings.findStringTableEntry("live.zone.item.menu.open.elipsis")));
    settingsGroup.add(new DeskItem(ID_IM, Skin.findImage("Image.Explorer.Home.IM"), client.strings.findStringTableEntry("live.zone.item.settings.im.tag"), this, client.strings.findStringTableEntry("live.zone.item.settings.im.tooltip"), client.strings.findStringTableEntry("live.zone.item.menu.open.elipsis")));
    settingsGroup.add(new DeskItem(ID_FILE, Skin.findImage("Image.Explorer.Share.Files"), client.strings.findStringTableEntry("live.zone.item.settings.file.tag"), this, client.strings.findStringTableEntry("live.zone.item.settings.file.tooltip"), client.strings.findStringTableEntry("live.zone.item.menu.open.elipsis")));
  }

  /**
   * Clears the explorer's option list and refills it. Two text entries come first, then one entry
   * bound to this listener under GROUP_SETTINGS, which setChainID selects by that same ID.
   */
  private void buildOptions() {
    OptionManager options = explorer.getOptions();
    options.clear();
    options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.settings.1"));
    options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
    options.add(this, GROUP_SETTINGS, liveApi.skin.getSkin().findStringTableEntry("live.zone.option.settings.option"));
    options.build();
  }

  private void registerPath() {
    // The array is stored first and read back, so the PathItem and later lookups share one array
    // instance.
    paths.put(new Integer(GROUP_SETTINGS), new String[] {"Home", "Settings"});
    explorer.getRegistry().add(new PathItem(this, GROUP_SETTINGS, (String[])paths.get(new Integer(GROUP_SETTINGS))));
  }

  public void setChainID(int id) {
    // Skips all work while Home/Settings is already the active path, so a repeated call leaves the
    // desk, options, chain and title untouched.
    if(!explorer.isActivePath((String[])paths.get(new Integer(id)))) {
      buildOptions();
      DeskItemCollection collection = new DeskItemCollection("settings");
      collection.add(settingsGroup);
      explorer.setDeskCollection(null, collection, (String[])paths.get(new Integer(id)), false);
      explorer.getOptions().select(id);

      // GROUP_SETTINGS is the only group registered here, and only it appends the chain label and
      // sets the title.
      switch(id) {
        case GROUP_SETTINGS: {
          explorer.appendChain(new ChainString[] {settingsChain});
          explorer.setTitle(liveApi.skin.getSkin().findStringTableEntry("live.zone.title.home.settings"));
          break;
        }
      }
    }
  }

  public void optionSelected(OptionLabel label) {
  }

  public void chainItemContext(int id, MouseEvent event) {
  }

  public void chainItemSelected(int id, MouseEvent event) {
    // A null event passes like a single click, while a double click, with a click count of 2, does
    // nothing.
    if(event == null || event.getClickCount() == 1) {
      // The chain is cut back to this area's label before the registry is pointed at
      // Home/Settings.
      explorer.truncateChain(GROUP_SETTINGS);
      explorer.getRegistry().set((String[])paths.get(new Integer(id)));
    }
  }

  public void deskItemKeyPressed(DeskItemView item, KeyEvent event) {
  }

  public void deskItemKeyReleased(DeskItemView item, KeyEvent event) {
  }

  public void deskItemKeyTyped(DeskItemView item, KeyEvent event) {
  }

  public void deskItemRename(DeskItemView item) {
  }

  public void deskItemRenamed(DeskItemView item, String name) {
  }

  public void deskItemDelete(DeskItemView item) {
  }

  public void deskItemActivate(DeskItemView item) {
    // Passes a null event; deskItemActivated ignores the event, so both entry points give the same
    // result.
    deskItemActivated(item, null);
  }

  /**
   * Asks the client for a peer node menu by service name and fires its action with code 0 and the
   * option string. If createPeerNodeMenu returns null, the request is dropped without notice. For
   * example, ID_AUDIO passes "Video Conference" and "properties.audio".
   */
  private void openPeerMenu(String site, String option) {
    PeerNodeMenu peer = client.createPeerNodeMenu(site);
    if(peer != null) {
      peer.actionPerformed(0, option);
    }
  }

  public void deskItemActivated(DeskItemView item, MouseEvent event) {
    // The options, contacts and account items open client.gui editors directly. The other four go
    // through openPeerMenu.
    switch(item.getItem().getID()) {
      case ID_OPTIONS: {
        client.gui.editOptions();
        break;
      }
      case ID_CONTACT: {
        client.gui.editContactSettings();
        break;
      }
      case ID_ACCOUNT: {
        client.gui.editAccountProperties();
        break;
      }
      case ID_IM: {
        openPeerMenu("Instant Message", "properties");
        break;
      }
      case ID_AUDIO: {
        // Audio and video use the same service name and differ only by the option string passed to
        // the peer menu.
        openPeerMenu("Video Conference", "properties.audio");
        break;
      }
      case ID_VIDEO: {
        openPeerMenu("Video Conference", "properties.video");
        break;
      }
      case ID_FILE: {
        openPeerMenu("File Transfer", "properties");
        break;
      }
    }
  }

  public void deskItemContext(DeskItemView item, MouseEvent event) {
  }

  public String deskItemTooltip(DeskItemView item, MouseEvent event) {
    // Returns null for every item, whatever the event.
    return null;
  }
}
