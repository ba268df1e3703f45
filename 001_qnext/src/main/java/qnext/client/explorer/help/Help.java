/*
 * Builds the Help area of the explorer. It holds a group of desk items that open a browser page or
 * a dialog, a sidebar option list, and a Home/Help path registered with the explorer registry. The
 * constructor builds the chain label and items and registers the path, then shows the area through
 * setChainID. That method swaps in the desk collection, options, chain and title only when the
 * path is not already active. Selecting the chain label truncates the chain and sets the registry
 * path again, and activating a desk item dispatches on its numeric ID.
 */
package qnext.client.explorer.help;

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

import qnext.client.about.AboutDialog;
import qnext.client.dialog.FeedbackDialog;
import qnext.client.explorer.Explorer;
import qnext.client.server.ClientContext;
import qnext.services.api.LiveExtensionAPI;

public class Help implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener {
  /**
   * GROUP_HELP keys the desk group, the sidebar option, the chain label and the paths table. Item
   * IDs are compared only against desk item IDs, so ID_QNEXT also being 2 causes no clash in this
   * class.
   */
  public static final int GROUP_HELP = 2;
  public static final int ID_CONTENTS = 1;
  public static final int ID_QNEXT = 2;
  public static final int ID_FEEDBACK = 3;
  public static final int ID_ABOUT = 4;
  public static final int ID_NEWS = 5;

  private Explorer explorer;
  private LiveExtensionAPI liveApi;
  private ClientContext client;
  private ChainString helpChain;
  private DeskItemGroup helpGroup;
  /**
   * Maps Integer group IDs to path segment arrays. Integer keys match by value, so a fresh new
   * Integer(id) finds the entry stored by registerPath.
   */
  private Hashtable paths;

  /**
   * Order matters here: setChainID adds helpGroup and looks up the path by GROUP_HELP, so
   * buildDeskItems and registerPath must run before it.
   */
  public Help(ClientContext client, LiveExtensionAPI liveApi, Explorer explorer) {
    this.paths = new Hashtable();
    this.liveApi = liveApi;
    this.explorer = explorer;
    this.client = client;
    this.helpChain = new ChainString(this, liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.help"), liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.help.tooltip"), GROUP_HELP);
    buildDeskItems();
    registerPath();
    buildOptions();
    setChainID(GROUP_HELP);
  }

  private void buildDeskItems() {
    helpGroup = new DeskItemGroup("Help", GROUP_HELP);
    // Each item passes this class as its listener, so activation reaches deskItemActivated with
    // the ID given here; four items are added, in this order.
    helpGroup.add(new DeskItem(ID_QNEXT, Skin.findImage("Image.Explorer.Home.Qnext"), client.strings.findStringTableEntry("live.zone.item.help.qnext.tag"), this, client.strings.findStringTableEntry("live.zone.item.help.qnext.tooltip"), client.strings.findStringTableEntry("live.zone.item.menu.open.elipsis")));
    helpGroup.add(new DeskItem(ID_FEEDBACK, Skin.findImage("Image.Explorer.Home.Feedback"), client.strings.findStringTableEntry("live.zone.item.help.feedback.tag"), this, client.strings.findStringTableEntry("live.zone.item.help.feedback.tooltip"), client.strings.findStringTableEntry("live.zone.item.menu.open.elipsis")));
    helpGroup.add(new DeskItem(ID_ABOUT, Skin.findImage("Image.Explorer.Home.Info"), client.strings.findStringTableEntry("live.zone.item.help.about.tag"), this, client.strings.findStringTableEntry("live.zone.item.help.about.tooltip"), client.strings.findStringTableEntry("live.zone.item.menu.open.elipsis")));
    helpGroup.add(new DeskItem(ID_NEWS, Skin.findImage("Image.Explorer.Home.News"), client.strings.findStringTableEntry("live.zone.item.help.news.tag"), this, client.strings.findStringTableEntry("live.zone.item.help.news.tooltip"), client.strings.findStringTableEntry("live.zone.item.menu.open.elipsis")));
  }

  /**
   * Rebuilds the explorer's option list from scratch. It clears the current entries, adds two text
   * entries, and then adds one entry bound to this listener under GROUP_HELP, which setChainID
   * later selects by that ID.
   */
  private void buildOptions() {
    OptionManager options = explorer.getOptions();
    options.clear();
    options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.help.1"));
    options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
    options.add(this, GROUP_HELP, liveApi.skin.getSkin().findStringTableEntry("live.zone.option.help.option"));
    options.build();
  }

  private void registerPath() {
    // The array is stored first and read back, so the PathItem and every later lookup share the
    // same array instance.
    paths.put(new Integer(GROUP_HELP), new String[] {"Home", "Help"});
    explorer.getRegistry().add(new PathItem(this, GROUP_HELP, (String[])paths.get(new Integer(GROUP_HELP))));
  }

  public void setChainID(int id) {
    // When Home/Help is already the active path, nothing is rebuilt, so a repeated call leaves the
    // desk, options, chain and title as they are.
    if(!explorer.isActivePath((String[])paths.get(new Integer(id)))) {
      buildOptions();
      DeskItemCollection collection = new DeskItemCollection("help");
      collection.add(helpGroup);
      explorer.setDeskCollection(null, collection, (String[])paths.get(new Integer(id)), false);
      explorer.getOptions().select(id);

      // GROUP_HELP is the only group this class registers, and only it appends the chain label and
      // sets the title.
      switch(id) {
        case GROUP_HELP: {
          explorer.appendChain(new ChainString[] {helpChain});
          explorer.setTitle(liveApi.skin.getSkin().findStringTableEntry("live.zone.title.home.help"));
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
    // A null event is accepted like a single click; a double click reports a click count of 2 and
    // does nothing.
    if(event == null || event.getClickCount() == 1) {
      // The chain is truncated back to this area's label before the registry is set to Home/Help.
      explorer.truncateChain(GROUP_HELP);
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
    // Forwards with a null event; deskItemActivated never reads the event, so both entry points
    // behave the same.
    deskItemActivated(item, null);
  }

  public void deskItemActivated(DeskItemView item, MouseEvent event) {
    switch(item.getItem().getID()) {
      case ID_QNEXT: {
        // Browser requests use a three-slot array with the first two slots empty and the address
        // token in the last, and pass its length, 3. The news and contents cases use the same
        // layout.
        String[] site = new String[3];
        site[0] = "";
        site[1] = "";
        site[2] = "%QNURL_QNEXT%";
        client.browser.applicationBrowser(site, site.length);
        break;
      }
      case ID_FEEDBACK: {
        new FeedbackDialog(client).open();
        break;
      }
      case ID_ABOUT: {
        new AboutDialog(client).open();
        break;
      }
      case ID_NEWS: {
        String[] site = new String[3];
        site[0] = "";
        site[1] = "";
        site[2] = "%QNURL_SERVER_NEWS%";
        client.browser.applicationBrowser(site, site.length);
        break;
      }
      case ID_CONTENTS: {
        String[] site = new String[3];
        site[0] = "";
        site[1] = "";
        site[2] = "%QNURL_CONTENTS%";
        client.browser.applicationBrowser(site, site.length);
        break;
      }
    }
  }

  public void deskItemContext(DeskItemView item, MouseEvent event) {
  }

  public String deskItemTooltip(DeskItemView item, MouseEvent event) {
    return null;
  }
}
