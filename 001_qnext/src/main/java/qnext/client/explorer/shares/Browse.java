/*
 * Shows the account's external nodes in the explorer desk as items grouped per owner under the
 * Home, Browse path. The constructor builds the home chain entry, registers the path and the
 * options, then calls setChainID, which goes through showPath to build the desk collection and
 * subscribe to peer events. On a zone event the selected node is remembered, the chain and path
 * are reset, and that node's items are selected again. Activating an item opens a chat with its
 * node; the context menu comes from the user tree's menu factory, and its actions return through
 * actionPerformed.
 */
package qnext.client.explorer.shares;

import com.zalrelix.explorer.DeskItemCollection;
import com.zalrelix.explorer.DeskItemCollectionView;
import com.zalrelix.explorer.DeskItemGroup;
import com.zalrelix.explorer.DeskItemGroupView;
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

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.events.ZoneEvent;
import qnext.client.explorer.CollectionListener;
import qnext.client.explorer.Explorer;
import qnext.client.server.ClientContext;
import qnext.client.user.ExternalNode;
import qnext.gui.contacts.ContactTree;
import qnext.services.api.LiveExtensionAPI;

public class Browse implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener, ActionListener, CollectionListener, PeerEventListener, Comparator {

    /**
     * Path and chain ID for this view; buildGroups also uses it as the base for group IDs.
     */
    public static final int GROUP_BROWSE = 2;

    private Explorer explorer;
    private LiveExtensionAPI liveApi;
    private ClientContext server;

    private ChainString homeChain;

    /**
     * pathsById maps view IDs to path arrays; entriesById maps desk item IDs to BrowseEntry
     * objects and is how every view callback finds its node.
     */
    private Hashtable pathsById = new Hashtable();
    private Hashtable entriesById = new Hashtable();

    /**
     * Window that holds the component where the last context menu was opened; actionPerformed
     * passes it to showZoneWindow.
     */
    private Window menuWindow;

    public Browse(ClientContext server, LiveExtensionAPI liveApi, Explorer explorer) {
        this.liveApi = liveApi;
        this.explorer = explorer;
        this.server = server;

        homeChain = new ChainString(this, 
                liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.browse"), 
                liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.browse.tooltip"), 
                GROUP_BROWSE);

        registerPath();
        buildOptions();

        setChainID(GROUP_BROWSE); 
    }

    /**
     * Orders by zone name ignoring case, then by owner UID, then by entry title ignoring case.
     * buildGroups relies on entries of one zone being adjacent.
     */
    public int compare(BrowseEntry one, BrowseEntry two) {
        // The code compares owner names first, ignoring case. Owner UID then splits owners with
        // equal names, so all entries of one owner end up adjacent, and the zone title orders the
        // entries within one owner.
        int result = one.getZone().getOwner().getName().compareToIgnoreCase(two.getZone().getOwner().getName());
        if (result == 0) {
            int uidOne = one.getZone().getOwner().getUID();
            int uidTwo = two.getZone().getOwner().getUID();
            // Three-way comparison of the two UIDs written out, giving -1, 0 or 1.
            result = uidOne < uidTwo ? -1 : (uidOne == uidTwo ? 0 : 1);
        }
        if (result == 0) {
            result = one.getZone().getTitle().compareToIgnoreCase(two.getZone().getTitle());
        }
        return result;
    }

    /**
     * Only ZoneEvent is handled. The selected node is read before chainItemSelected, so it can be
     * found again among the entries afterwards.
     */
    public void updateEvent(PeerEvent ev) {
        if(ev instanceof ZoneEvent) {
            ExternalNode node = zoneOfView(((DeskItemCollectionView) explorer.getDeskContent()).getSelection());
            chainItemSelected(GROUP_BROWSE, null);
            selectZoneItems(node);
        }
    }

    /**
     * Selection goes by node identity: every entry whose zone is the same object has its desk item
     * selected in each group view that exists in the current collection.
     */
    private void selectZoneItems(ExternalNode node) {
        if(node != null) {
            Object items[] = entriesById.values().toArray();
            BrowseEntry entry;
            DeskItemCollectionView collView;
            DeskItemGroup groups[];
            DeskItemGroupView view;

            for(int e = 0; e < items.length; e ++) {
                entry = (BrowseEntry) items[e];
                if(entry.getZone() == node) {
                    collView = (DeskItemCollectionView) explorer.getDeskContent();
                    groups = collView.getCollection().toArray();
                    for(int g = 0; g < groups.length; g ++) {
                        view = collView.getGroupView(groups[g]);
                        if(view != null) {
                            view.setSelected(view.getDeskItemView(entry.getDeskItem()), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Undoes the addListener call made in showPath once the explorer drops this collection.
     */
    public void collectionRemoved() {
        server.clientServer.removeListener(this);
    }

    /**
     * Entry IDs run from 1 to n in peer tree order and are assigned before sorting. A new group
     * starts whenever the owner UID changes, with ID GROUP_BROWSE plus a counter from 0. For
     * example, sorted owners ann (7), bob (5), bob (5) give two groups with IDs 2 and 3, titled
     * "ann (7)" and "bob (5)".
     */
    private void buildGroups(DeskItemCollection coll) {
        ArrayList nodes = server.getAccountManager().getAccount().getPeerTree().getExternalPeerNodes();

        BrowseEntry entries[] = new BrowseEntry[nodes.size()];

        for(int i = 0; i < nodes.size(); i ++) {
            entries[i] = new BrowseEntry(server, (ExternalNode) nodes.get(i), i+1, this);
        }

        Arrays.sort(entries, this);

        int groupId = -1, group = -1;
        String groupTitle;
        DeskItemGroup deskGroup = null;

        for(int i = 0; i < entries.length; i ++) {
            // The null test forces the first group to be created even when the first owner's UID
            // equals the starting value -1.
            if(deskGroup == null || entries[i].getZone().getOwner().getUID() != group) {
                groupId ++;
                group = entries[i].getZone().getOwner().getUID();
                groupTitle = entries[i].getZone().getOwner().getName();
                deskGroup = new DeskItemGroup("Browse-" + group, GROUP_BROWSE + groupId, groupTitle + " (" + group + ")", false, true);
                coll.add(deskGroup);
            }
            entriesById.put(entries[i].getDeskItem().getID(), entries[i]);
            deskGroup.add(entries[i].getDeskItem());
        }
    }

    private void buildOptions() {
        OptionManager options = explorer.getOptions();
        options.clear();
        options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.browse.1"));
        options.build();
    }

    private void registerPath() {
        pathsById.put(GROUP_BROWSE, new String[]{"Home", "Browse"});
        explorer.getRegistry().add(new PathItem(this, GROUP_BROWSE, (String[]) pathsById.get(GROUP_BROWSE)));
    }

    /**
     * Rebuilds only when the path is not already active or setChain is true; setChainID always
     * passes true, so that entry point always rebuilds.
     */
    private void showPath(int id, boolean setChain) {
        if (!explorer.isActivePath((String[]) pathsById.get(id)) || setChain) {
            buildOptions();
            DeskItemCollection coll = new DeskItemCollection("browse");
            buildGroups(coll);
            // The peer event listener is added only when the explorer accepts the collection.
            if (explorer.setDeskCollection(this, coll, (String[]) pathsById.get(id), setChain)) {
                server.clientServer.addListener(this);
            }

            explorer.getOptions().select(id);
            
            // Only GROUP_BROWSE gets a chain entry and a title; any other ID gets the rebuilt
            // collection alone.
            switch (id) {
                case GROUP_BROWSE:
                    explorer.appendChain(new ChainString[]{homeChain});
                    explorer.setTitle(liveApi.skin.getSkin().findStringTableEntry("live.zone.title.home.browse"));
                    break;
            }
        }
    }

    /**
     * IPathListener
     */
    public void setChainID(int id) {
        showPath(id, true);
    }

    /**
     * IOptionListener
     */
    public void optionSelected(OptionLabel label) {
    }

    /**
     * IChainItemListener
     */
    public void chainItemContext(int id, MouseEvent ev) {
    }

    /**
     * Acts on a null event, as sent by updateEvent, or on a single click; other click counts do
     * nothing.
     */
    public void chainItemSelected(int id, MouseEvent ev) {
        if (ev == null || ev.getClickCount() == 1) {
            explorer.truncateChain(GROUP_BROWSE);
            explorer.getRegistry().set((String[]) pathsById.get(id));
        }
    }

    public void deskItemKeyPressed(DeskItemView view, KeyEvent ev) {
    }

    public void deskItemKeyReleased(DeskItemView view, KeyEvent ev) {
    }

    public void deskItemKeyTyped(DeskItemView view, KeyEvent ev) {
    }

    public void deskItemRename(DeskItemView view) {
    }

    public void deskItemRenamed(DeskItemView view, String newTitle) {
    }

    public void deskItemDelete(DeskItemView view) {
    }

    /**
     * IDeskItemListener
     */
    public void deskItemActivated(DeskItemView view, MouseEvent ev) {
        deskItemActivate(view);
    }

    /**
     * Resolves a view to its node through entriesById; returns null for a null view or for an item
     * ID with no entry.
     */
    private ExternalNode zoneOfView(DeskItemView view) {
        if (view != null) {
            BrowseEntry entry = (BrowseEntry) entriesById.get(view.getItem().getID());
            if (entry != null) {
                return (entry.getZone());
            }
        }
        return (null);
    }

    public void deskItemActivate(DeskItemView view) {
        ExternalNode zone = zoneOfView(view);
        if (zone != null) {
            server.mainWindow.getUserTree().openChat(zone);
        }
    }

    /**
     * A menu is shown only for views that resolve to a node and only when the factory returns a
     * menu; its items then reach actionPerformed, because this object is passed as the listener.
     */
    public void deskItemContext(DeskItemView view, MouseEvent ev) {
        ExternalNode zone = zoneOfView(view);
        if (zone != null) {
            SkinPopupMenu menu = server.mainWindow.getUserTree().getMouseHandler().getMenuFactory().createZoneMenu(this, zone, false, false);
            if (menu != null) {
                menuWindow = SwingUtilities.getWindowAncestor(ev.getComponent());
                menu.show(ev.getComponent(), ev.getX(), ev.getY());
            }
        }
    }

    public String deskItemTooltip(DeskItemView view, MouseEvent ev) {
        return (null);
    }

    /**
     * ActionListener
     */
    public void actionPerformed(ActionEvent ev) {
        // Expects the source to be an InstanceMenuItem carrying the node under the client property
        // "node"; items without an ExternalNode there are ignored.
        InstanceMenuItem item = (InstanceMenuItem) ev.getSource();

        int id = server.menus.skinMenu.getMenuItemID(item);

        Object obj = item.getClientProperty("node");
        if (obj instanceof ExternalNode) {
            ExternalNode node = (ExternalNode) obj;

            ContactTree tree = server.mainWindow.getUserTree();

            // Menu ID 3 opens the zone window for the node's owner over menuWindow, and ID 11
            // opens a chat; other IDs do nothing.
            switch (id) {
                case 3:
                    server.showZoneWindow(node.getOwner(), node, menuWindow);
                    break;

                case 11:
                    tree.openChat(node);
                    break;
            }
        }
    }

    /**
     * Raw Comparator entry point used by Arrays.sort in buildGroups; both arguments must be
     * BrowseEntry objects.
     */
    public int compare(Object one, Object two) {
        return compare((BrowseEntry) one, (BrowseEntry) two);
    }
}
