/*
 * Drives the explorer's Shares view: it fills the sidebar options, builds a desk collection with
 * one "new share" item per available peer service and one entry per valid local zone, and handles
 * clicks, renames, deletes, tooltips and context menus on those items. navigateTo rebuilds
 * everything, installs the collection, registers for peer events and selects pendingZone.
 * entriesByID ties desk item IDs back to ShareEntry objects and is refilled on each rebuild. The
 * editing flag keeps zone events raised by this class's own renames from triggering a refresh.
 */
package qnext.client.explorer.shares;

import com.zalrelix.explorer.DeskItem;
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
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import qnext.client.events.LocalZoneEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.explorer.CollectionListener;
import qnext.client.explorer.Explorer;
import qnext.client.implement.PeerService;
import qnext.client.server.ClientContext;
import qnext.client.user.ExternalNode;
import qnext.client.user.Zone;
import qnext.gui.contacts.ContactNames;
import qnext.gui.contacts.ContactTree;
import qnext.services.api.LiveExtensionAPI;

public class Shares implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener, ActionListener, CollectionListener, PeerEventListener {

    /**
     * Measured against ClientContext.getCreationTime(); 10 days × 86,400,000 ms per day gives
     * 864,000,000.
     */
    private static final long TRIAL_PERIOD_MILLIS = 864000000L;   // 10 days


    // Application variables
    private Explorer explorer = null;
    private LiveExtensionAPI liveApi;
    private ClientContext session = null;
    private ChainString homeChain = null;
    private DeskItemGroup sharesGroup = null;
    private DeskItemGroup newSharesGroup = null;
    /**
     * Maps a view id to its explorer path; registerPath stores the only entry, under GROUP_SHARES.
     */
    private Hashtable pathByID = new Hashtable();
    /**
     * Keys are item IDs (zone index + EDIT_OFFSET); cleared and refilled by buildDeskItems,
     * holding only valid entries.
     */
    private Hashtable entriesByID = new Hashtable();
    /**
     * Set by deskItemContext so the menu handler in actionPerformed knows the owner window and the
     * item view the menu was opened on.
     */
    private Window menuWindow = null;
    private DeskItemView menuItemView = null;
    /**
     * True only while renameZone runs in deskItemRenamed, so updateEvent ignores the zone events
     * it raises.
     */
    private boolean editing = false;
    /**
     * Zone to select after the next navigation; navigateTo clears it after each use.
     */
    private Zone pendingZone = null;
    /**
     * The open editor, if any; navigateTo closes it before rebuilding the view.
     */
    private ShareEdit activeEdit = null;

    // Chain constants
    public static final int OPTION_FACEBOOK = 1;
    /**
     * OPTION_QNEXT and CREATE_SHARES share the value 2 but live in separate id spaces: sidebar
     * option ids versus desk group ids.
     */
    public static final int OPTION_QNEXT = 2;
    public static final int CREATE_SHARES = 2;
    public static final int GROUP_SHARES = 3;

    // Item constants
    public static final int NEW_MUSIC = 1;
    public static final int NEW_PHOTO = 2;
    public static final int NEW_FILE = 3;
    /**
     * Zone entries get IDs from 10 upward, clear of NEW_MUSIC..NEW_FILE (1–3), so
     * deskItemActivated sends them to its default branch; e.g. the zone at index 2 gets ID 12.
     */
    public static final int EDIT_OFFSET = 10;


    protected void setActiveEdit(ShareEdit activeEdit) {
        this.activeEdit = activeEdit;
    }


    protected void setPendingZone(Zone pendingZone) {
        this.pendingZone = pendingZone;
    }


    /**
     * Opens the editor for an existing zone; unlike deskItemActivate, no read-only check is made
     * here.
     */
    public void editShare(Zone zone) {
        new ShareEdit(session, liveApi, explorer, this, zone, null);
    }


    public void updateEvent(PeerEvent e) {
        // Outside a rename, any LocalZoneEvent reselects the shares chain to refresh the view.
        if (!isEditing()) {
            if (e instanceof LocalZoneEvent) {
                chainItemSelected(GROUP_SHARES, null);
            }
        }
    }


    protected boolean isEditing() {
        return editing;
    }


    protected void setEditing(boolean editing) {
        this.editing = editing;
    }



    public void collectionRemoved() {
        // Stops peer events once the explorer drops this collection; navigateTo adds the listener
        // again when setDeskCollection returns true.
        session.peerEventSource.removeListener(this);
    }

    /**
     * Construct the shared zones controller
     */
    public Shares(ClientContext session, LiveExtensionAPI liveApi, Explorer explorer) {
        this.liveApi = liveApi;
        this.explorer = explorer;
        this.session = session;
        homeChain = new ChainString(this,
                liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.shares"),
                liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.shares.tooltip"), GROUP_SHARES);
        // Must run before setChainID, because navigateTo looks up the path for the id in pathByID.
        registerPath();
        buildOptions();
        // setChainID forces navigation, so the view is built even if the shares path is already
        // active.
        setChainID(GROUP_SHARES);
    }

    /**
     * Build the items in the desktop
     */
    private void buildDeskItems() {

        // Create new group
        newSharesGroup = new DeskItemGroup(
                "New Shares",
                CREATE_SHARES,
                liveApi.skin.getSkin().findStringTableEntry("live.zone.shares.new"), true, false);

        // A null service means it is unavailable, and its "new share" item is left out of the
        // group.
        PeerService photo = (PeerService) session.getServiceRegistry().getService("PLPHTSRV");
        PeerService music = (PeerService) session.getServiceRegistry().getService("PLJBSRV");
        PeerService file = (PeerService) session.getServiceRegistry().getService("PLFTSRV");

        //Add options for available shares

        if(music!=null) {
            newSharesGroup.add(new DeskItem(
                    NEW_MUSIC,
                    (ImageIcon) music.getWizardIcon(),
                    liveApi.skin.getSkin().findStringTableEntry("live.zone.shares.new.music"),
                    this,
                    liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.music"))
            );
        }
        if(photo!=null) {
            newSharesGroup.add(new DeskItem(
                    NEW_PHOTO,
                    (ImageIcon) photo.getWizardIcon(),
                    liveApi.skin.getSkin().findStringTableEntry("live.zone.shares.new.photo"),
                    this,
                    liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.photos"))
            );
        }

        if(file!=null) {
            newSharesGroup.add(new DeskItem(
                    NEW_FILE,
                    (ImageIcon) file.getWizardIcon(),
                    liveApi.skin.getSkin().findStringTableEntry("live.zone.shares.new.file"),
                    this,
                    liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.files")));
        }

        // Zones are read afresh on every build, so the entries follow the current zone list.
        Zone[] zones = session.getUserData().getLocalUser().getZoneList().getZones();

        sharesGroup = new DeskItemGroup(
                "Shares",
                GROUP_SHARES,
                liveApi.skin.getSkin().findStringTableEntry("live.zone.shares.edit"),
                true, false);

        // Add items
        entriesByID.clear();
        // IDs come from the array index, and invalid entries are skipped, leaving gaps: if zone 1
        // is invalid, only IDs 10 and 12 exist.
        for (int i = 0; i < zones.length; i++) {
            ShareEntry entry = new ShareEntry(session, zones[i], i + EDIT_OFFSET, this);
            if (entry.isValid()) {
                entriesByID.put(i + EDIT_OFFSET, entry);
                sharesGroup.add(entry.getDeskItem());
            }
        }
    }


    /**
     * Check if the trial period has expired
     *
     * @return <i>true</i> if the trial period has expired
     */
    private boolean isTrialExpired() {
        long created = ClientContext.getCreationTime();
        // Elapsed time exactly equal to the period still counts as within the trial.
        return (Calendar.getInstance().getTimeInMillis() - created > TRIAL_PERIOD_MILLIS);
    }


    /**
     * Build the option list
     */
    private void buildOptions() {


        // Setup options
        OptionManager options = explorer.getOptions();

        // The option list is cleared and rebuilt on every navigation.
        options.clear();
        if (ClientContext.isFacebookMode()) {
            options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.facebook.1"));
            options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.facebook.2"));
            options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
            options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
            options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
            // During the trial this filler row takes the slot that the Qnext option fills after
            // expiry, so the Facebook-mode list has seven rows either way.
            if (!isTrialExpired()) options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
            options.add(this, OPTION_FACEBOOK, session.skin.findStringTableEntry("live.zone.option.shares.facebook.3"),
                    Skin.findImage("Protocol.Account.Facebook"));
            if (isTrialExpired()) {
                options.add(this, OPTION_QNEXT, session.skin.findStringTableEntry("live.zone.option.shares.facebook.4"),
                        Skin.findImage("Protocol.Account.Qnext"));
            }
        } else {
            options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.1"));
            options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.2"));
            options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
            options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
            options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
            options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.facebook.standard"));
            options.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
            options.add(this, OPTION_FACEBOOK, session.skin.findStringTableEntry("live.zone.option.shares.facebook.3"),
                    Skin.findImage("Protocol.Account.Facebook"));

        }
        // Called after all rows are added.
        options.build();
        explorer.getToolbar().setVisible(true);
    }


    /**
     * Register a history path
     */
    private void registerPath() {
        // navigateTo and chainItemSelected compare this path with the explorer's active path.
        pathByID.put(GROUP_SHARES, new String[]{"Home", "Shares"});
        explorer.getRegistry().add(new PathItem(this, GROUP_SHARES, (String[]) pathByID.get(GROUP_SHARES)));
    }


    /**
     * Navigate to the corresponding desktop view
     *
     * @param id    The display id
     * @param force <i>true</i> to force a desktop update
     */
    private void navigateTo(int id, boolean force) {

        // Check path
        if ((!explorer.isActivePath((String[]) pathByID.get(id))) || (force)) {
            // The field is cleared before closeEdit(false) runs, so it no longer refers to the
            // editor being closed.
            if (activeEdit != null) {
                ShareEdit edit = activeEdit;
                activeEdit = null;
                edit.closeEdit(false);

            }
            // Setup options and desk items
            this.buildOptions();
            buildDeskItems();

            // Setup desk collection
            DeskItemCollection collection = new DeskItemCollection("shares");
            collection.add(newSharesGroup);
            // The new-shares group is always shown; the existing-shares group only when it has at
            // least one entry.
            if (sharesGroup.size() > 0) collection.add(sharesGroup);
            // The peer-event listener is added only when setDeskCollection returns true.
            if (explorer.setDeskCollection(this, collection,
                    ((String[]) pathByID.get(id)), force)) {
                session.peerEventSource.addListener(this);
            }
            explorer.getOptions().select(id);

            // Setup navigation chain
            switch (id) {
                case GROUP_SHARES:
                    explorer.appendChain(new ChainString[]{homeChain});
                    explorer.setTitle(liveApi.skin.getSkin().findStringTableEntry("live.zone.title.home.shares"));
                    break;

                default:
                    break;
            }

            // Attempt to select the pending zone
            selectZoneEntry(pendingZone);
            setPendingZone(null);
        }
    }


    /**
     * Navigate to the view for the given chain id
     *
     * @param id The chain id
     */
    public void setChainID(int id) {
        // Always forced, so options, items and collection are rebuilt even when the path is
        // unchanged.
        navigateTo(id, true);
    }


    /**
     * Option was selected
     *
     * @param option The option that was selected
     */
    public void optionSelected(OptionLabel option) {
        switch (option.getID()) {
            case OPTION_FACEBOOK:
                session.desktop.activateBrowser(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.facebook.link"));
                break;

            case OPTION_QNEXT:
                session.desktop.activateBrowser(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.shares.qnext.link"));
                break;
        }
    }


    /**
     * Chain item was right-clicked
     *
     * @param id   The chain id
     * @param evt  The mouse event
     */
    public void chainItemContext(int id, MouseEvent evt) {
    }


    /**
     * Select an entry for the given zone
     *
     * @param zone The zone to locate
     */
    private void selectZoneEntry(Zone zone) {
        if (zone != null) {
            // The loop does not stop at the first match; every valid entry with the zone's id gets
            // selected.
            Object[] entries = entriesByID.values().toArray();
            for (int i = 0; i < entries.length; i++) {
                ShareEntry entry = (ShareEntry) entries[i];
                if (entry.isValid() && (entry.getZone().getId() == zone.getId())) {
                    // Casts the explorer's desk content to a DeskItemCollectionView to reach the
                    // shares group's view.
                    DeskItemGroupView group = ((DeskItemCollectionView) explorer.getDeskContent()).
                            getGroupView(sharesGroup);
                    group.setSelected(group.getDeskItemView(entry.getDeskItem()), true);
                }
            }
        }
    }

    /**
     * Reselects the shares chain, then tries to select z among the current entries.
     */
    protected void refreshAfterChange(Zone z) {
        chainItemSelected(GROUP_SHARES, null);
        selectZoneEntry(z);
    }


    /**
     * Chain item was selected
     *
     * @param id   The chain id
     * @param evt  The mouse event
     */
    public void chainItemSelected(int id, MouseEvent evt) {
        // Acts on programmatic calls (null event) and single clicks; double clicks do nothing.
        if ((evt == null) || (evt.getClickCount() == 1)) {
            // Navigation is requested by setting the registry path; navigateTo is not called
            // directly from here.
            explorer.truncateChain(GROUP_SHARES);
            explorer.getRegistry().set((String[]) pathByID.get(id));
        }
    }


    /**
     * Desk item was keypressed
     */
    public void deskItemKeyPressed(DeskItemView item, KeyEvent evt) {
    }


    /**
     * Desk item was keyreleased
     */
    public void deskItemKeyReleased(DeskItemView item, KeyEvent evt) {
    }


    /**
     * Desk item was keytyped
     */
    public void deskItemKeyTyped(DeskItemView item, KeyEvent evt) {
    }


    /**
     * Return the desk item's tooltip
     *
     * @param item The desk item view
     * @param evt  The mouse event
     * @return <i>String</i> containing tooltip, <i>null</i> otherwise
     */
    public String deskItemTooltip(DeskItemView item, MouseEvent evt) {
        // Resolves item → ShareEntry → external node → zone; returns null if any step finds
        // nothing.
        ExternalNode node = getNode(item);
        if (node != null) {
            Zone zone = session.getUserData().getLocalUser().getZoneList().findZone(node.getZoneId());
            if (zone != null)
                return (session.contactsView.getUserTree().getLabelText(zone));
        }
        return (null);
    }


    /**
     * Desk item name was clicked
     *
     * @param item The desk item view
     */
    public void deskItemRename(DeskItemView item) {
        ExternalNode node = getNode(item);
        if (node != null) {
            Zone zone = session.getUserData().getLocalUser().getZoneList().findZone(node.getZoneId());
            // Editing starts only for zones that are not read-only.
            if ((zone != null) && (!zone.isReadOnly())) item.startEditing();
        }
    }


    /**
     * Desk item was renamed
     */
    public void deskItemRenamed(DeskItemView item, String text) {
        ExternalNode node = getNode(item);
        if (node != null) {
            Zone zone = session.getUserData().getLocalUser().getZoneList().findZone(node.getZoneId());
            if (zone != null) {
                // The name is normalized first; an empty result or the zone's current name causes
                // no rename.
                text = ContactNames.normalize(text);
                if ((text.length() > 0) && (!text.equals(zone.getName()))) {
                    // editing is set only for the duration of renameZone, so its zone events do
                    // not rebuild the view.
                    setEditing(true);
                    session.getZoneManager().renameZone(zone, text);
                    setEditing(false);


                    // Refreshes and reselects the renamed zone only when the shares view is the
                    // active path.
                    if (explorer.isActivePath((String[]) pathByID.get(GROUP_SHARES))) {
                        refreshAfterChange(zone);
                    }
                }
            }
        }
    }


    /**
     * Desk item delete option was selected
     */
    public void deskItemDelete(DeskItemView item) {
        // Looks the entry up by item ID directly, without resolving an external node; unknown IDs
        // do nothing.
        ShareEntry entry = (ShareEntry) entriesByID.get(item.getItem().getID());
        if (entry != null)
            session.getZoneManager().deleteZone(entry.getZone(), true, true, true, true);
    }


    /**
     * Desk item was clicked
     */
    public void deskItemActivated(DeskItemView item, MouseEvent evt) {
        // IDs 1–3 open an editor for a new share of that service; any other ID edits the existing
        // zone.
        switch (item.getItem().getID()) {
            case NEW_MUSIC:
                new ShareEdit(session, liveApi, explorer, this, null, "PLJBSRV");
                break;

            case NEW_PHOTO:
                new ShareEdit(session, liveApi, explorer, this, null, "PLPHTSRV");
                break;

            case NEW_FILE:
                new ShareEdit(session, liveApi, explorer, this, null, "PLFTSRV");
                break;

            default:
                deskItemActivate(item);
                break;
        }
    }


    /**
     * Return the desk item's external node
     *
     * @param item The desk item view
     * @return The external node
     */
    private ExternalNode getNode(DeskItemView item) {
        ShareEntry entry = (ShareEntry) entriesByID.get(item.getItem().getID());
        if (entry != null) {
            try {
                // Any Throwable from the registry is printed and null is returned, which callers
                // treat as "no node".
                return (session.getNodeRegistry().getExternalNode(entry.getZone().getId()));
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
        return (null);
    }


    /**
     * Desk item was activated
     */
    public void deskItemActivate(DeskItemView item) {
        ExternalNode node = getNode(item);
        if (node != null) {
            Zone zone = session.getUserData().getLocalUser().getZoneList().findZone(node.getZoneId());
            if ((zone != null) && (!zone.isReadOnly())) new ShareEdit(session, liveApi, explorer, this, zone, null);
        }
    }


    /**
     * Desk item was selected with context
     */
    public void deskItemContext(DeskItemView item, MouseEvent evt) {

        // Prepare popup
        ExternalNode node = getNode(item);
        if (node != null) {
            SkinPopupMenu popup = session.contactsView.getUserTree().getMouseHandler()
                    .getMenuFactory().createZoneMenu(this, node, true, true);
            if (popup != null) {
                // Saved for actionPerformed, which uses the window for the properties view and the
                // view for rename.
                menuWindow = SwingUtilities.getWindowAncestor(evt.getComponent());
                menuItemView = item;
                popup.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        }
    }


    /**
     * Action was performed
     */
    public void actionPerformed(ActionEvent evt) {

        // Get source
        InstanceMenuItem item = (InstanceMenuItem) evt.getSource();
        // The skin menu maps the clicked item to a numeric id; the cases below show properties,
        // open chat, start renaming, delete the zone, or edit the share.
        int idx = session.skin.skinMenu.getMenuItemID(item);
        Object data = item.getClientProperty("node");

        // Check data
        if (data instanceof ExternalNode) {

            // Get source information
            ExternalNode node = (ExternalNode) data;
            ContactTree tree = session.contactsView.getUserTree();

            // Process action
            switch (idx) {
                case 3:
                    session.showProperties(session.getNodeRegistry(), node, menuWindow);
                    break;

                case 11:
                    tree.openChat(node);
                    break;

                case 30:
                    // menuItemView is the view recorded by the last deskItemContext call.
                    menuItemView.startEditing();
                    break;

                case 31:
                    Zone zone = session.getUserData().getLocalUser().getZoneList().findZone(node.getZoneId());
                    if (zone != null)
                        session.getZoneManager().deleteZone(zone, true, true, true, true);
                    break;

                case 32:
                    zone = session.getUserData().getLocalUser().getZoneList().findZone(node.getZoneId());
                    // As in deskItemActivate, read-only zones are not opened for editing.
                    if ((zone != null) && (!zone.isReadOnly()))
                        new ShareEdit(session, liveApi, explorer, this, zone, null);
                    break;
            }
        }
    }
}
