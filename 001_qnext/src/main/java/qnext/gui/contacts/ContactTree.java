package qnext.gui.contacts;

import com.zalrelix.skin.ComponentTree;
import com.zalrelix.skin.FrameTree;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.InstanceToolBox;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.ToolTip;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.GIFIcon;
import com.zalrelix.utility.ImageTools;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.Autoscroll;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import qnext.client.dialog.AddEmailDialog;
import qnext.client.dialog.AlertDialog;
import qnext.client.dialog.MessageDialog;
import qnext.client.dialog.PropertiesDialog;
import qnext.client.events.BanEvent;
import qnext.client.events.FriendEvent;
import qnext.client.events.ProtocolEvent;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventAvatarChange;
import qnext.client.internal.ServerResponse;
import qnext.client.internal.UserAccountResponse;
import qnext.client.properties.PropertiesHandler;
import qnext.client.properties.PropertyRegister;
import qnext.client.server.ClientContext;
import qnext.client.server.MenuList;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.user.BanEntry;
import qnext.client.user.EmailClientNode;
import qnext.client.user.ExternalNode;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.MailAccount;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.ProtocolContainer;
import qnext.client.user.UserAccount;
import qnext.client.user.Zone;
import qnext.client.zone.ZoneLinks;
import qnext.client.zone.ZoneURLBuilder;
import qnext.errors.ErrorMessages;
import qnext.gui.contacts.tooltip.ContactHoverPopup;
import qnext.services.ContactListParameters;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * The contact tree consists of the user list
 *  
 */
public class ContactTree
        extends InstanceTree
        implements

        //
        // QNext Classes
        PropertiesHandler,
        GenericTreeModel.GenericTreeLock,

        // Java classes
        Autoscroll,
        FocusListener {

    private final static boolean DEBUG = false;

    //
    // Data Fields
    // ------------------------------------------------------------

    /**
     * Hierarchical models of the tree
     */
    private PeerTreeModel models[] = new PeerTreeModel[0];

    /**
     * Underlying generic tree model
     */
    private GenericTreeModel treeModel = null;

    /**
     * Qnext client context
     */
    private ClientContext client = null;

    /**
     * Default peer selection handler
     */
    private ContactMouseHandler mouseHandler;

    /**
     * Default renderer for this tree
     */
    private ContactRenderer renderer;

    /**
     * The lock is established after one or more of the model or catcher objects have been established
     */
    private boolean established = false;

    /**
     * True if we're processing events 
     */
    private boolean processingEvents = false;

    /**
     * Intersets from the top of the bounding frame to the component which causes autoscrolling to occur
     */
    private final static Insets autoscrollMargin = new Insets(20, 8, 20, 8);

    /**
     * Properties dialogs
     */
    private PropertiesDialog propertiesDialog = null;

    /**
     * The skin frame this tree belongs to
     */
    private SkinFrame frame;

    /**
     * Notified when the user's avatar changes
     */
    private AvatarChangeNotifier contactCache = new AvatarChangeNotifier();

    /**
     * Hover popup, if any
     */
    private ContactHoverPopup banSelection = null;

    /**
     * Tooltip icon
     */
    private Icon tooltipIcon;

    /**
     * True to allow setting tooltip icons
     */
    private boolean tooltipActive;

    /**
     * Contact list parameters
     */
    private ContactListParameters parameters;

    //
    // Constructor
    // --------------------------------------------------------------------------

    /**
     * Create a contact tree
     */
    public ContactTree(ClientContext client, SkinFrame frame, ComponentTree tree, FrameTree frameTree, Insets padding, ContactListParameters parameters) {
        super(frame, tree, frameTree, padding);

        //
        // Apply selection color
        setSelectionBackground(client.skin.resolveColor("Contact.Selection", getSelectionBackground()));

        this.frame = frame;
        this.client = client;
        this.parameters = parameters;
        this.mouseHandler = new ContactMouseHandler(this);
        this.putClientProperty("JTree.lineStyle", "None");

        this.renderer = new ContactRenderer(this);
        ContactCellEditor cellEditor = new ContactCellEditor(this, renderer);

        // Do not allow expanding or contracting the peer list
        this.disableToggleByClass(PeerNodeClient.class);

        // Allow only one selection at a time
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // Hide the root
        setRootVisible(false);
        // With the root hidden, handles are still drawn for its children so top-level groups can
        // expand.
        setShowsRootHandles(true);

        // Apply the renderer and editor
        setCellRenderer(renderer);
        setCellEditor(cellEditor);

        // Interrupting an edit, for example by changing the selection, commits the edited text
        // instead of discarding it.
        setInvokesStopCellEditing(true);

        // Mouse handling
        addMouseMotionListener(mouseHandler);
        addMouseListener(mouseHandler);
        addTreeSelectionListener(mouseHandler);
        // Editing stays off until startEditingPath turns it on for one path.
        setEditable(false);
        setConstantWidth(true);

        // Remove all listeners
        MouseListener[] mouseListeners = getMouseListeners();
        // Takes out every registered listener, including mouseHandler and any installed by the
        // look and feel, then re-adds them after ContactMouseListener, so that listener is
        // registered first.
        for (int i = 0; i < mouseListeners.length; i++) {
            this.removeMouseListener(mouseListeners[i]);
        }

        // Add the mouse listener to the front
        addMouseListener(new ContactMouseListener(this));

        // Now add all listeners back
        for (int i = 0; i < mouseListeners.length; i++) {
            this.addMouseListener(mouseListeners[i]);
        }

        // client is already set here. Since nothing is selected yet, the skin receives
        // "SelectedFriend=none".
        this.performStateAction();
        PropertyRegister.add(this, this);
        this.addKeyListener(new ContactKeyListener(this, new ContactKeyHandler(this)));

        // Only a GroupModel exists, so showModel can only switch to that class, and selectNode's
        // cast relies on it.
        this.models = new PeerTreeModel[1];
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new GroupLabel("Root", 0));
        this.models[0] = new GroupModel(this, frame, node);
        this.setModel(this.models[0]);

        // Set up focus listener
        addFocusListener(this);

        // The rows of the main list show the contact's card on hover
        if (parameters.isMainContactList()) {
            this.banSelection = new ContactHoverPopup(client, this);
            // and their tooltips (ContactRenderer.isTooltipEnabled), which Swing shows for a registered tree only
            javax.swing.ToolTipManager.sharedInstance().registerComponent(this);
        }
    }

    /**
     * Get the contact list parameters
     */
    protected ContactListParameters getParameters() {
        return this.parameters;
    }

    /**
     * Get the hover popup
     */
    public ContactHoverPopup getBanSelection() {
        return banSelection;
    }

    /**
     * Get status text for the given peer node
     */
    public String getStatusText(PeerNode node) {
        String text = "";

        // Email nodes are tested first, so they win over the other types. An unmatched type yields
        // an empty string.
        if (node instanceof EmailClientNode) {
            text = ((EmailClientNode) node).getEmail();
        }
        else if (node instanceof PeerNodeClient) {
            text = ((PeerNodeClient) node).getStateMessage();
            // An empty state message shows the skin's online text instead.
            if (text.length() == 0) {
                text = this.client.skin.findStringTableEntry("account.status.online");
            }
        }
        else if (node instanceof ExternalPeerNode) {
            text = ((ExternalPeerNode) node).getSubscriber().getStateString();
        }

        return text;
    }

    /**
     * Get the avatar change notifier
     */
    public AvatarChangeNotifier getContactCache() {
        return this.contactCache;
    }

    /**
     * Make sure this tree shrikns to the smallest size possible
     */
    public Dimension getPreferredSize() {
        Dimension preferred = super.getPreferredSize();
        // Width is forced to 1 so the tree never asks for more width than its viewport. The
        // horizontal bar is switched off in setTreeModel. Height stays as computed.
        preferred.width = 1;
        return preferred;
    }

    /** 
     * We have the focus
     */
    public void focusGained(FocusEvent e) {
        // Repaint on gaining and losing focus so anything drawn from the focus state is refreshed.
        repaint();
    }

    /**
     * Lost the focus
     */
    public void focusLost(FocusEvent e) {
        repaint();
    }

    /**
     * Refresh the account panel
     */
    private void refreshAccountPanel() {
        // Any edit is ended before the account panel is refreshed. A missing panel is skipped.
        this.stopEditing();
        AccountPanel accountPanel = client.gui.getAccountPanel();
        if (accountPanel != null)
            accountPanel.refreshAccount();
    }

    /**
     * Get the contact list mouse handler
     */
    public ContactMouseHandler getMouseHandler() {
        return this.mouseHandler;
    }

    /**
     * Shows the component above the rows: as the column header of the scroll pane the tree sits
     * in (none when the tree is not in one). Null takes the header away.
     */
    public void setHeaderComponent(JComponent header) {
        JScrollPane pane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        if (pane != null) {
            pane.setColumnHeaderView(header);
        }
    }

    /** The menus of the contact list (the plug-in API's contact popups) */
    public ContactMouseHandler getContactMenu() {
        return mouseHandler;
    }

    /** The selected contact (clients only), as getSelectedNode(true) */
    public PeerNode getSelectedNode() {
        return getSelectedNode(true);
    }

    /** Removes the node as removeSingleNode does (the server removed the contact) */
    public boolean removeNode(PeerNode node, boolean postEvent, boolean requestedByUser, boolean disconnect) {
        return removeSingleNode(node, postEvent, requestedByUser, disconnect);
    }

    /**
     * Get the skin frame that this contact tree belongs to
     */
    protected SkinFrame getFrame() {
        return frame;
    }

    /**
     * Set the tooltip icon
     */
    protected void setTooltipIcon(Icon icon) {
        if (tooltipActive) {
            this.tooltipIcon = icon;
        }
    }

    /**
     * Get tooltip for this tree
     */
    public String getToolTipText(MouseEvent e) {
        // a row that shows its card on hover shows no tooltip
        if (banSelection != null && banSelection.covers(new qnext.gui.contacts.tooltip.HoverTarget(this, e))) {
            return null;
        }

        // setTooltipIcon only stores an icon while this flag is set, that is, during the
        // superclass call below. The icon is cleared first so a row without one does not reuse the
        // previous icon.
        tooltipActive = true;
        tooltipIcon = null;

        String text = super.getToolTipText(e);
        tooltipActive = false;

        // An empty string is turned into null, which Swing treats as no tooltip.
        return text == null ? null : text.length() == 0 ? null : text;
    }

    /**
     * Get tool tip component for this tree
     */
    public JToolTip createToolTip() {
        ToolTip tip = (ToolTip) InstanceToolBox.setToolTip(client.skin, InstanceToolBox.createToolTip(this));

        //
        // Apply the icon
        tip.setIcon(tooltipIcon);
        return tip;
    }

    /**
     * Get label text for a tree item
     */
    public String getLabelText(Object o) {
        String text = renderer.textProvider.getText(o);
        return text == null ? null : text.length() == 0 ? null : text;
    }

    /**
     * Returns true for a plain left click
     */
    protected static boolean isLeftClick(MouseEvent mouseEvent) {
        // A popup trigger is excluded since on some platforms it also reports the left button.
        return !mouseEvent.isPopupTrigger() && SwingUtilities.isLeftMouseButton(mouseEvent);
    }

    /**
     * Insets to the visibleRect - must be within which to begin / continue component scrolling
     */
    public Insets getAutoscrollInsets() {
        Rectangle rect = getVisibleRect();
        Dimension size = getSize();
        // The insets are measured from the component's edges, so each band is 20 px tall or 8 px
        // wide inside the visible area. For example, with height 300, visible y 100 and height
        // 150, top is 120 and bottom is 300 - 100 - 150 + 20 = 70.
        return new Insets(rect.y + autoscrollMargin.top,
                rect.x + autoscrollMargin.left,
                size.height - rect.y - rect.height + autoscrollMargin.bottom,
                size.width - rect.x - rect.width + autoscrollMargin.right);
    }

    /*
     * Automatic scroll pane
     */
    public void autoscroll(Point p) {
        JScrollPane pane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        if (pane != null) {
            JScrollBar horizBar = pane.getHorizontalScrollBar();
            JScrollBar vertBar = pane.getVerticalScrollBar();
            Rectangle rect = getVisibleRect();

            // Autoscroll horizontally
            if (p.x <= rect.x + autoscrollMargin.left) {
                horizBar.setValue(horizBar.getValue() - horizBar.getUnitIncrement(-1));
            }

            // Autoscroll vertically
            if (p.y <= rect.y + autoscrollMargin.top) {
                vertBar.setValue(vertBar.getValue() - vertBar.getUnitIncrement(-1));
            }

            // Autoscroll horizontally
            if (p.x >= rect.x + rect.width - autoscrollMargin.right) {
                horizBar.setValue(horizBar.getValue() + horizBar.getUnitIncrement(1));
            }

            // Autoscroll vertically
            if (p.y >= rect.y + rect.height - autoscrollMargin.bottom) {
                vertBar.setValue(vertBar.getValue() + vertBar.getUnitIncrement(1));
            }
        }
    }

    /**
     * Dispatches an avatar changed event
     */
    private void setAvatarIcon(Icon icon) {
        ClientEventAvatarChange change = new ClientEventAvatarChange(icon);
        ClientEvent event = new ClientEvent(client.getUID(), 0, 4, change);
        client.getEventQueue().enqueue(event);
    }

    /**
     * Allow the user to set their avatar from an image
     */
    public boolean setAvatarImage(File imageFile, final ImageIcon image, String webAvatarURL) {

        // Make sure the image file is a valid file
        if (image == null && !ImageTools.isImageFile(FileTools.getExtension(imageFile)))
            return false;

        GIFIcon animatedAvatar = null;
        byte data[] = image != null ? null : FileTools.readFile(imageFile.getAbsolutePath());
        ImageIcon smallAvatar;
        ImageIcon mediumAvatar;
        ImageIcon largeAvatar;

        // See if it's an animated gif
        if (data != null && GIFIcon.isGIF(data)) {
            // A GIF keeps its animation only if it has more than one frame. The thumbnails always
            // come from the first frame.
            GIFIcon gifIcon = new GIFIcon(data, 120, 96);
            if (gifIcon.isAnimated()) {
                animatedAvatar = gifIcon;
            }

            //
            // Create thumbnails
            Image frame1 = gifIcon.getFirstFrame();
            // All three sizes keep a 5:4 shape: 30x24, 60x48 and 120x96.
            smallAvatar = ImageTools.createThumbnail(frame1, 30, 24);
            mediumAvatar = ImageTools.createThumbnail(frame1, 60, 48);
            largeAvatar = ImageTools.createThumbnail(frame1, 120, 96);
        }

        // Not a gif or a static gif
        else {

            if (image != null) {
                smallAvatar = ImageTools.createThumbnail(image, 30, 24);
                mediumAvatar = ImageTools.createThumbnail(image, 60, 48);
                largeAvatar = ImageTools.createThumbnail(image, 120, 96);
            }

            // Create the thumbnails from the file
            else {
                smallAvatar = ImageTools.createThumbnail(imageFile, 30, 24);
                mediumAvatar = ImageTools.createThumbnail(imageFile, 60, 48);
                largeAvatar = ImageTools.createThumbnail(imageFile, 120, 96);
            }
        }

        // Make sure the image is ready
        if (smallAvatar == null || mediumAvatar == null || largeAvatar == null)
            return false;

        // Save the image
        PeerDescriptionLookup.setImage(
                Integer.toString(client.getSession().getLocalUid()),
                smallAvatar,
                mediumAvatar,
                largeAvatar,
                animatedAvatar,
                webAvatarURL);

        // Generate the web avatar and update it
        PeerDescriptionLookup.updateWebAvatar(client);

        //
        // Only update the 'GUI' avatar if a local file was used
        if (image == null) {
            this.setAvatarIcon(largeAvatar);

        }

        // Notify about the change
        this.contactCache.notifyAvatarChanged();

        // Update the tree
        invalidate();
        client.avatarChanged();
        client.getSession().getUserAccount().setDirty(true);
        return true;
    }

    /**
     * Get the client context
     */
    protected ClientContext getClient() {
        return this.client;
    }

    /**
     * Get the current model class
     */
    protected Class getModelClass() {
        return getModel().getClass();
    }

    /**
     * Process a change
     */
    public void onNodeUpdated(ContactFilter filter) {
        // Apply the change to all models
        for (int i = 0; i < models.length; i++) {
            models[i].applyChange(filter);
        }
    }

    /**
     * Show the given model next
     */
    protected void showModel(final Class modelClass) {

        // Avoid unnecessary model switch
        if (getModel().getClass() == modelClass)
            return;

        // Show the model
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                for (int i = 0; i < models.length; i++) {
                    if (models[i].getClass() == modelClass) {
                        setModel(models[i]);
                        models[i].refresh();
                        break;
                    }
                }
            }
        });
    }

    /**
     * When a model lock is established, insert peers into the model
     */
    public synchronized void lockEstablished(Object attachment) {
        // Stop editing
        this.stopEditing();

        // Load the models
        for (int i = 0; i < models.length; i++) {
            models[i].lockEstablished(attachment);
        }

        // Finally, set established to true
        this.established = true;
    }

    /**
     * Get the tree model object
     */
    protected GenericTreeModel getTreeModel() {
        return this.treeModel;
    }

    /**
     * Update size
     */
    public void updateSize() {
        // Hover state is cleared before the sizes are recomputed.
        this.renderer.textProvider.clearHover();
        super.updateSize();
    }

    /**
     * Clear all show-always labels
     */
    public void clearShowAlways() {
        Object[] nodeList = client.getSession().getUserAccount().getPeerTree().getNodesArray();
        for (int i = 0; i < nodeList.length; i++) {
            PeerNode node = (PeerNode) nodeList[i];
            node.setShowAlways(false);
        }
    }

    /**
     * Establish a new model lock
     */
    public void establishLock() {
        // Uses the same monitor as lockEstablished and setTreeModel. Requires setTreeModel to have
        // run first, since treeModel starts out null.
        synchronized (this) {
            this.treeModel.establishLock(this, null);
        }
    }

    /**
     * Get the custom contact drop target
     */
    public TreeDropTarget getContactDropTarget() {
        // The renderer asks before setTreeModel has installed it (setModel in the constructor).
        if (!(this.getDropTarget() instanceof TreeDropTarget))
            setDropTarget(new TreeDropTarget(client, this));
        return (TreeDropTarget) this.getDropTarget();
    }

    /**
     * Called when the model changes
     */
    public synchronized void setTreeModel(GenericTreeModel model) {

        this.treeModel = model;

        // Prepare the renderer
        renderer.initialize();
        // The custom drop target is installed here. getContactDropTarget depends on that cast.
        setDropTarget(new TreeDropTarget(client, this));
        setTransferHandler(new PeerTransferHandler(this));
        this.treeModel.establishLock(this, null);

        // Remove horizontal scroll
        JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Refresh the account panel when the parent is resized
        if (getParent() != null) {
            // Registers the listener on the current parent only, and only if one exists when this
            // runs.
            getParent().addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    refreshAccountPanel();
                }
            });
        }

    }

    /**
     * Select the given zone in the current model
     */
    public void nodeAdded(Zone zone) {
        PeerTreeModel model = (PeerTreeModel) getModel();
        model.selectZone(zone);
    }

    /**
     * Process all events on all peer nodes
     */
    public void processEvents() {

        // Only process events when enabled
        if (!processingEvents)
            return;

        // Process all peer events
        ArrayList peerList = client.getSession().getUserAccount().getPeerTree().getVisibleNodes(true, true, false, false, false, false, false);
        for (int i = 0; i < peerList.size(); i++) {
            PeerNodeClient nodeClient = (PeerNodeClient) peerList.get(i);

            // Get the event list and process events
            int eventListSize = nodeClient.event.size();
            // Handles at most one event per call: the first unprocessed event is marked processed
            // before it is handled, then the method returns. When every event is already marked,
            // the flags are cleared below and the scan starts over, so repeated calls cycle
            // through events in order. For example, with a single peer holding e1 and e2, calls
            // handle e1, then e2, then reset both and handle e1 again.
            for (int j = 0; j < eventListSize; j++) {

                NodeEvent event = nodeClient.event.get(j);
                if (event == null || event.getEventProcessed()) {
                    continue;
                }

                //
                // Mark the event processed and handle it
                nodeClient.event.setProcessed(event, true);
                client.handleNodeEvent(nodeClient, event);
                return;
            }
        }

        //
        // Reset the processed flag of all events
        boolean dirty = false;
        for (int i = 0; i < peerList.size(); i++) {
            PeerNodeClient nodeClient = (PeerNodeClient) peerList.get(i);
            int eventListSize = nodeClient.event.size();
            for (int j = 0; j < eventListSize; j++) {
                NodeEvent event = nodeClient.event.get(j);
                if (event != null) {
                    nodeClient.event.setProcessed(event, false);
                    dirty = true;
                }
            }
        }

        //
        // Re-scan for active events
        if (dirty) {
            // Recurses only when some flag was cleared. If no peer has any events, dirty stays
            // false and the method ends without handling anything.
            this.processEvents();
        }
    }

    /**
     * Returns whether or not the contact list is established
     */
    public boolean isEstablished() {
        return this.established;
    }

    /**
     * Delay painting until this list is established
     */
    protected void paintComponent(Graphics g) {
        // Nothing is painted until lockEstablished has loaded every model.
        if (!established)
            return;
        super.paintComponent(g);
    }

    /**
     * Get the path list that describe status of the selected friend
     */
    public String getSelectedFriendState() {

        // Possible results are "SelectedFriend=" followed by none, ban, group, online, visitor
        // (online but not a known peer) or offline. ".external" is appended for external peer
        // nodes.
        String text = "SelectedFriend=";
        PeerNode node = getSelectedPeerNode();
        BanEntry ban = getSelectedBan();

        //
        // See what was selected
        if (node == null) {
            if (ban == null) {
                text += "none";
            }
            else {
                text += "ban";
            }
        }
        else {
            if (node.isGroup()) {
                text += "group";
            }
            else {
                if (node.isOnline()) {
                    if (node.isKnownPeer()) {
                        text += "online";
                    }
                    else {
                        text += "visitor";
                    }
                }
                else {
                    text += "offline";
                }
            }

            // Check for external node
            if (node instanceof ExternalPeerNode) {
                text += ".external";
            }
        }

        return text;
    }

    /**
     * Inform the client context of the current state
     */
    public void performStateAction() {
        // May run before the skin exists. In that case the state is not reported.
        if (this.client == null || this.client.skin == null) {
            return;
        }

        this.client.skin.performStateAction(this.getSelectedFriendState());
    }

    /**
     * Show the properties dialog if the node can be selected
     */
    public void onProperties(Component comp) {
        this.performAction("properties");
    }

    /**
     * Returns true if the properties can be shown here
     */
    public boolean canShowProperties(Component comp) {
        PeerNode node = this.getSelectedNode(false);
        if (node != null) {
            // We can show the properties if we have a container
            if (node.isContainer())
                return true;
            if (node.isPeerClient() || node.isExternalClient())
                return true;
        }

        // Can show the dialog if we found a ban
        if (this.getSelectedBan() != null)
            return true;

        // Can show the dialog if we found a group
        return this.getSelectedGroup() != null;
    }

    /**
     * Perform an action on the selected peer group or peer client
     */
    public void performAction(String method) {

        // Get the selected items
        PeerNodeClient client = getSelectedClient();
        BanEntry ban = getSelectedBan();
        PeerNode node = getSelectedNode(false);
        ExternalNode protocolNode = getSelectedGroup();

        // Invoke the peer node method
        if (method.equals("new")) {
            runNodeAction(null, client, ban, 0);
        }
        else if (method.equals("receive")) {
            runNodeAction(null, client, ban, 10);
        }
        else if (method.equals("remove")) {
            runNodeAction(null, client, ban, 1);
        }
        else if (method.equals("ban")) {
            runNodeAction(null, client, ban, 5);
        }
        else if (method.equals("rename")) {
            runNodeAction(null, client, ban, 2);
        }
        else if (method.equals("reconnect")) {
            // reconnect and disconnect pass the same action code.
            this.runNodeAction(null, client, ban, 4);
        }
        else if (method.equals("disconnect")) {
            this.runNodeAction(null, client, ban, 4);
        }
        else if (method.equals("properties")) {
            // A selected external node takes precedence over the peer node for properties.
            if (protocolNode != null) {
                this.runGroupAction(protocolNode, 3);
            }
            else {
                this.runNodeAction(null, node, ban, 3);
            }
        }
        else if (method.equals("event")) {
            this.processEvents();
        }
    }

    /*
     * Open the external node below its parent client
     */
    protected void activateNode(DefaultMutableTreeNode node) {

        // Make sure we have a valid node
        if (node == null) {
            return;
        }

        // Make sure the user object is an external node
        if (!(node.getUserObject() instanceof ExternalNode)) {
            return;
        }

        // Get the node parent
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node
                .getParent();
        if (parent == null) {
            return;
        }

        // Open the external node for the parent client
        ExternalNode externalNode = (ExternalNode) node.getUserObject();
        // The parent's user object must be a PeerNodeClient, otherwise the cast throws.
        PeerNodeClient parentNode = (PeerNodeClient) parent.getUserObject();
        client
                .openExternalChat(parentNode, externalNode, null);
    }

    /*
     * Run an action for the given node
     */
    protected void runNodeAction(PeerNode parentNode, PeerNode client,
            BanEntry ban, int method) {
        // Actions are dropped silently until the models are established.
        if (isEstablished()) {
            (new NodeActionTask(this, parentNode, client, ban, null, method)).start();
        }
    }

    /*
     * Run an action for the given node group
     */
    protected void runGroupAction(ExternalNode node, int method) {
        if (isEstablished()) {
            (new NodeActionTask(this, null, null, null, node, method)).start();
        }
    }

    /*
     * Start editing the given path
     */
    private void startEditingPath(final TreePath path) {
        // JTree refuses to start editing while the tree is not editable, so the flag must be set
        // first.
        this.setEditable(true);
        super.startEditingAtPath(path);
    }

    /*
     * Start editing the given path on the event thread
     */
    public void startEditingLater(final TreePath path) {
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                startEditingPath(path);
                ((ContactCellEditor) getCellEditor()).beginEdit();
                repaint();
            }
        });
    }

    /**
     * Select a particular user object
     */
    public boolean selectNode(PeerNode node) {
        // Assumes a GroupModel is shown and will throw otherwise. A null node selects nothing and
        // returns false.
        PeerTreeModel model = (GroupModel) this.getModel();
        DefaultMutableTreeNode treeNode = node == null ? null :
                model.findNodeByUserObject(model.rootNode, node);

        if (treeNode != null) {
            TreePath path = new TreePath(treeNode.getPath());
            this.setSelectionPath(path);
            this.makeVisible(path);
            // Selecting a node also opens it for editing.
            startEditingLater(path);
        }

        return treeNode != null;
    }

    /**
     * Can the given tree path be edited?
     */
    public boolean canEditPath(TreePath path) {
        if (path == null) {
            return false;
        }

        Object component = path.getLastPathComponent();
        if (component instanceof DefaultMutableTreeNode) {
            // Can edit groups and peers
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) component;
            if (node.getUserObject() instanceof PeerNode) {

                PeerNode peer = (PeerNode) node.getUserObject();
                // External clients are editable only if their protocol supports renaming. Groups
                // with attribute 0x20 and containers are never editable.
                if (peer.isExternalClient()
                        && !((ExternalPeerNode) peer).getSubscriber().getClient().hasUserRename()) {
                    return false;
                }

                // These groups cannot be edited
                if (peer.isGroup() && (peer.getAttributes() & 0x20) != 0) {
                    return false;
                }

                // Containers cannot be edited
                return !peer.isContainer();
            }
            // Must be a ban
            else if (node.getUserObject() instanceof BanEntry)
                return true;
        }
        return false;
    }

    /**
     * Do nothing, editing is started through startEditingLater
     */
    public void startEditingAtPath(TreePath path) {
    }

    /**
     * Signal that a particular node should be sorted
     */
    public void resortNodes(int selectedUser) {
        if (client.getSession().getUserAccount().isLoaded()) {
            ArrayList peerList = client.getSession().getUserAccount().getPeerTree().findNodesByUid(selectedUser);
            for (int i = 0; i < peerList.size(); i++) {

                PeerNode node = (PeerNode) peerList.get(i);
                // Only online nodes get a new event time and are resorted. Nothing happens until
                // the account is loaded.
                if (node.isOnline()) {
                    node.setLastEventTime(System.currentTimeMillis());
                    getTreeModel().resortNode(node.getNode());
                }
            }
        }
    }

    /**
     * Re-sorts the group and folder rows of the shown model after their order changed.
     */
    public void refreshOrder() {
        GenericTreeModel model = getTreeModel();
        if (model == null) {
            return;
        }
        ArrayList rows = new ArrayList();
        java.util.Enumeration e = ((DefaultMutableTreeNode) model.getRoot()).breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode row = (DefaultMutableTreeNode) e.nextElement();
            if (row.getUserObject() instanceof PeerNode) {
                PeerNode node = (PeerNode) row.getUserObject();
                if (node.isGroup() || node.isContainer() || node.isExternalProtocol() || node.isEmailContainer()) {
                    rows.add(row);
                }
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            model.resortNode((DefaultMutableTreeNode) rows.get(i));
        }
    }

    /*
     * Returns true if the node or one of its descendants is an online known peer
     */
    private boolean hasOnlineDescendant(PeerNode node) {

        //
        // Search children of this node
        for (int i = 0; i < node.getChildCount(); i++) {
            // Depth first: children are checked before the node itself.
            if (hasOnlineDescendant(node.getChildAt(i))) {
                return true;
            }
        }

        // Otherwise check the node itself
        return node.isPeerClient() && node.isOnline() && node.isKnownPeer();
    }

    /**
     * Helper method - ask the user to confirm an action for security reasons
     */
    public static int confirmSecurityAlert(ClientContext client, String text) {

        // Get the important text
        String buttons[] = new String[2];
        buttons[0] = client.skin.findStringTableEntry("alert.continue");
        buttons[1] = client.skin.findStringTableEntry("alert.cancel");

        // Invoke the dialog
        JFrame frame = client.getMainFrame();
        // The dialog is owned by the active window when it is a JFrame, otherwise by the main
        // frame. Button 0 is continue, and callers treat any other result as cancel.
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (window instanceof JFrame) {
            frame = (JFrame) window;
        }

        int code = AlertDialog.doAlert(
                client,
                Skin.findImage("Common.Warning"),
                "notify",
                frame,
                client.skin.findStringTableEntry("alert.for.security.reasons"),
                text,
                buttons,
                1);

        return code;
    }

    /**
     * Helper method - ask the user to confirm an action with the given title
     */
    public int confirmAlert(ClientContext client, String text, String title) {

        // Get the important text
        String buttons[] = new String[2];
        buttons[0] = client.skin.findStringTableEntry("alert.continue");
        buttons[1] = client.skin.findStringTableEntry("alert.cancel");

        // Invoke the dialog
        JFrame frame = client.getMainFrame();
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (window instanceof JFrame) {
            frame = (JFrame) window;
        }

        int code = AlertDialog.doAlert(
                client,
                Skin.findImage("Common.Warning"),
                "notify",
                frame,
                title,
                text,
                buttons,
                1);

        return code;
    }

    /**
     * Reset the user's avatar
     */
    public void clearAvatar(PeerNode node) {

        if (node != null) {

            // Update the contact cache
            PeerDescriptionLookup.setImage(Integer.toString(node.getUID()), null, null, null, null, null);

            // Generate the web avatar and update it
            PeerDescriptionLookup.updateWebAvatar(client);

            // Set the icon to none 
            this.setAvatarIcon(null);

            // Notify about the change
            this.contactCache.notifyAvatarChanged();

            // Update the tree
            client.avatarChanged();
            client.getSession().getUserAccount().getPeerTree().getTreeModel().nodeChanged(node.getNode());
            client.getSession().getUserAccount().setDirty(true);
        }
    }

    /**
     * Helper function to remove an email contact
     */
    public boolean removeEmailContact(MailAccount contact) {

        // Remove the node 
        boolean success = client.getSession().getUserAccount().getEmailAccountRegistry().removeAccount(contact);

        //
        // Save the user account
        if (success) {

            //
            // Drop the cached entry for the account
            client.getSession().getUserAccount().getMailCache().remove(contact);

            //
            // Save the user account
            client.saveUserAccount();
        }

        return success;
    }

    /**
     * Remove a single childless node from all models
     */
    public boolean removeNode(PeerNode node,
            boolean postEvent) {

        // Must be childless
        if (node.getChildren().length > 0)
            return false;

        // The save lock is held while every model handles the node and the node is removed. It is
        // released in finally even if a model throws.
        client.getSaveLock().lock();

        try {

            //
            // Pass the node to all models individually
            for (int i = 0; i < models.length; i++) {
                models[i].handleEvent(node);
            }
            // Runs with no confirmation and with disconnect on. Its result is not passed on: once
            // the childless check passes, this method returns true.
            this.removeSingleNode(node, postEvent, false, true);
        }

        finally {
            client.getSaveLock().unlock();
        }

        return true;

    }

    /**
     * Remove the contact from the user account and tree view
     * Return true if the remove operation succeeded
     */
    public boolean removeContact(PeerNode node,
            boolean postEvent, boolean removeAll,
            boolean requestedByUser) {

        // Work on the user account
        if (node == null)
            return false;

        // Do not allow removing fixed user list
        if ((node.getAttributes() & 0x20) != 0)
            return false;

        // Remove from this user account
        if (removeAll) {
            // Find all nodes with this uid
            ArrayList peerList = client.getSession().getUserAccount().getPeerTree().findNodesByUid(node.getUID());
            // Confirmation is asked once for the whole uid, and only when at least one node was
            // found and the user asked for the removal.
            if (peerList.size() > 0 && requestedByUser) {
                String text = client.skin.findStringTableEntry("node.removing");
                text = Toolbox.replaceAll(text, "%1", node.getName());
                int result = confirmAlert(client, text, client.skin.findStringTableEntry("alert.remove.contact"));
                if (result != 0) {
                    return false;
                }
            }
            // Remove all known peer nodes matching this uid
            for (int i = 0; i < peerList.size(); i++) {
                PeerNode uidNode = (PeerNode) peerList.get(i);
                if (uidNode.isKnownPeer()) {
                    if (!this.removeSingleNode(uidNode, false, false, true))
                        return false;
                }
            }
            return true;
        }
        // Remove a single one
        else { // Confirm - but not for email clients

            // Email clients are removed without a confirmation dialog.
            return this.removeSingleNode(node, postEvent, requestedByUser && !node.isEmailClient(), true);
        }
    }

    /*
     * Remove a single node
     */
    private boolean removeSingleNode(PeerNode node, boolean postEvent, boolean requestedByUser, boolean disconnect) {
        if (node == null)
            return false;

        // Can't remove non-editables
        if ((node.getAttributes() & 0x20) != 0)
            return false;

        // Parent and container are read before the node is detached below. The container must be
        // non-null when postEvent is set for a group.
        PeerNode parent = node.getParent();
        PeerNode container = node.getContainer();

        //
        // Confirm with the user
        if (requestedByUser) {
            String title = client.skin.findStringTableEntry("node.removing");
            title = Toolbox.replaceAll(title, "%1", node.getName());

            if (confirmAlert(client,

                    title,

                    client.skin.findStringTableEntry("alert.remove.contact")) != 0)

                return false;
        }

        // Detach the node from its parent
        PeerTree peerTree = client.getSession().getUserAccount().getPeerTree();
        if (parent != null) {
            peerTree.removeChild(parent, node);
        }

        if (node.isPeerClient() && disconnect) {
            client.resetPeer(node);
        }

        // Remove the peer once no node with its uid is left
        if (peerTree.findNodeByUid(node.getUID()) == null) {
            client.removePeer(node.getUID());

            // Remove the node from the email contact list, if any
            if (node.isEmailClient()) {
                if (parent != null) {
                    // The mail account is looked up through the parent's parent, not the parent
                    // itself.
                    MailAccount mailAccount = client.getSession().getUserAccount().getEmailAccountRegistry().findAccount(parent.getParent());
                    if (mailAccount != null) {
                        String userName = ((EmailClientNode) node).getEmail();
                        mailAccount.hideContact(node.getName(), userName);
                    }
                }
            }
        }

        // Post
        if (postEvent) {
            if (node.isGroup()) {
                if (container.isExternalProtocol()) {
                    client.events.postEvent(new ProtocolEvent(container.getUID(),
                            1, node.getName()));
                }
                else if (container.isEmailContainer()) {
                    client.events.postEvent(new FriendEvent(node.getName(), node.getUID(),
                            5, container));
                }
                else {
                    client.events.postEvent(new FriendEvent(node.getName(), node.getUID(),
                            5));
                }
            }
            else {
                client.events.postEvent(new FriendEvent(node.getUID(), 1));
            }
        }

        return true;
    }

    /**
     * Add a contact to the contact tree
     * Returns false if the group already holds the contact, otherwise whether the
     * contact already existed or its address could be refreshed
     */
    public boolean addContact(PeerNode targetGroup, String newPeerNodeName,
            int newUniqueID, boolean doNotify) {

        // Default to the General group
        UserAccount account = client.getSession().getUserAccount();
        PeerTree peerTree = account.getPeerTree();
        if (targetGroup == null) {
            targetGroup = peerTree.getFriendsNode().findGroup("General");
            if (targetGroup == null) {
                targetGroup = account.getPeerTree().getFriendsNode();
            }
        }

        // Do not add to a group if there's already one
        if (targetGroup.findChild(newUniqueID) != null)
            return false;

        PeerNode existingNode = peerTree.findNodeByUid(newUniqueID);

        // Create the peer node
        boolean result = existingNode != null;
        boolean emailClient = EmailClientNode.isEmailUid(newUniqueID);

        // Create the new node
        PeerNode peerNode;
        if (!emailClient) {
            peerNode = peerTree.createPeerNode(newPeerNodeName, newUniqueID, 22, true);
        }
        else {
            peerNode = peerTree.createPeerNode(newPeerNodeName, newUniqueID, 4, true);
        }
        peerNode.setKnownPeer(true);

        // Set the ip of peer node which is to be newly added
        if (existingNode == null && !emailClient) {
            result = ((PeerNodeClient) peerNode).refreshIP(client);
        }

        // Add the node 
        account.getPeerTree().addChild(targetGroup, peerNode);
        System.err.println("Adding " + peerNode + " to " + targetGroup);
        client.contactAdded(newUniqueID);

        //
        // Connect to the user
        if (!emailClient) {
            // The lookup runs after addChild, so it finds a node with this uid, possibly an older
            // one rather than peerNode.
            PeerNode pendingNode = client.getSession().getUserAccount().getPeerTree().findNodeByUid(newUniqueID);
            // With doNotify, all threads of the found node are closed before peerNode is reset.
            // Without it, only the pending flag of the primary thread is cleared, and only for a
            // known peer.
            if (doNotify) {

                //
                // Close the status threads once
                if (pendingNode != null) {
                    pendingNode.threads.closeAll(true, true, true);
                }

                client.resetPeer(peerNode);
            }
            else if (pendingNode.isKnownPeer()) {
                PeerThread thread = pendingNode.threads.getPrimary();
                if (thread != null) {
                    thread.setPending(false);
                }
            }
        }

        //
        //Post an event if the peer node is newly added 
        client.events.postEvent(new FriendEvent(peerNode.getUID(), 0));
        return result;
    }

    /*
     * Get a non-existant group name
     */
    private String newGroupName(PeerNode group) {
        client.getSession().getUserAccount();
        String name = client.skin.findStringTableEntry("friend.new.group");
        if (group.findGroup(name) == null) {
            return name;
        }

        // Add numerical suffixes until no more
        int count = 2;

        while (true) {
            // Produces "name", then "name(2)", "name(3)" and so on, taking the first one not
            // already used in the group.
            String newName = name + "(" + count + ")";
            if (group.findGroup(newName) == null) {
                return newName;
            }
            count++;
        }
    }

    /**
     * Add a new group to the root
     */
    public void addGroupToRoot() {
        PeerTree peerTree = client.getSession().getUserAccount().getPeerTree();
        addNewGroup(peerTree.getFriendsNode(), false);
    }

    /**
     * Add a group to the model without any prompting
     */
    public void addNewGroup(PeerNode group, boolean isStatic) {
        UserAccount account = client.getSession().getUserAccount();
        String groupName = newGroupName(group);
        PeerNode groupNode = new PeerNode(account.getPeerTree(), groupName,
                -103,
                6);

        // New groups are shown even when empty.
        groupNode.setShowAlways(true);
        groupNode.setStatic(isStatic);
        account.getPeerTree().addChild(group, groupNode);

        if (group.isEmailContainer()) {
            client.events.postEvent(new FriendEvent(
                    groupNode.getName(), groupNode.getUID(),
                    6, groupNode));
        }
        else {
            client.events.postEvent(new FriendEvent(
                    groupNode.getName(), groupNode.getUID(),
                    6));
        }
    }

    /**
     * Add a new group to the given container
     */
    public boolean addGroup(PeerNode containerNode,
            String groupName, boolean isAlwaysOnline,
            boolean isGroupNew, boolean doNotify, boolean isFixed) {
        PeerTree peerTree = client.getSession().getUserAccount().getPeerTree();

        //
        // Disallow group if one already exists with the same name
        if (containerNode.findGroup(groupName) != null) {
            return false;
        }

        int flags = 6;
        if (containerNode.isExternalProtocol()) {
            // Groups of external protocol containers get the extra 0x200 flag and are given the
            // protocol client's identifier.
            flags |= 0x200;
        }
        PeerNode node = new PeerNode(peerTree, groupName,
                -103, flags);

        if (containerNode.isExternalProtocol()) {
            node.setProtocolID(((ClientSubscriber) ((ProtocolContainer) containerNode).getProtocolClient()).getIdentifier());
        }

        // Mark fixed groups
        if (isFixed) {
            // 0x20 is the bit that removeContact, removeSingleNode, canEditPath and moveNode check
            // to refuse removing, editing or copying.
            node.setAttributes(node.getAttributes() | 0x20 | 0x100);
        }

        node.setShowAlways(isAlwaysOnline);
        node.setEditOnInsert(isGroupNew);
        // A group of the user's own list (the server's, or made here) is no visitor: lists that hide
        // visitors, such as a share's All contacts, show it
        node.setKnownPeer(true);

        peerTree.addChild(containerNode, node);

        //
        // Notify the tree of the change
        if (doNotify) {
            if (containerNode.isExternalProtocol()) {
                client.events.postEvent(new ProtocolEvent(containerNode.getUID(),
                        2, node.getName()));
            }
            else if (containerNode.isEmailContainer()) {
                client.events.postEvent(new FriendEvent(
                        node.getName(),
                        node.getUID(),
                        6, node));
            }
            else {
                client.events.postEvent(new FriendEvent(
                        node.getName(),
                        node.getUID(),
                        6));
            }
        }
        return true;
    }

    /**
     * Remove a ban object from the tree
     */
    public void unbanPeer(BanEntry banItem) {
        // The ban entry is removed, and the event carries the same entry.
        client.getSession().getUserAccount().getBanList().removeById(banItem.getUid());
        client.events.postEvent(new
                BanEvent(banItem, 1));
        showBlocked();
    }

    /**
     * Builds the list again with the blocked contacts, and shows their label if anyone is blocked.
     */
    public void showBlocked() {
        Toolbox.invokeLater(new Runnable() {
            public void run() {
                refresh();
                GroupModel model = (GroupModel) getModel();
                DefaultMutableTreeNode container = model.findNodeByUserObject(model.rootNode, client.getSession().getUserAccount().getPeerTree().getQnextNode());
                DefaultMutableTreeNode label = (container == null) ? null : model.findLabelNode(container, 2);
                if (label != null) {
                    TreePath path = new TreePath(label.getPath());
                    expandPath(path);
                    setSelectionPath(path);
                    scrollPathToVisible(path);
                }
            }
        });
    }

    /**
     * Show the properties dialog
     */
    public void showPropertiesDialog(final PeerNode node, final JFrame frame) {
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {

                // Reuse an open dialog
                if (propertiesDialog != null && propertiesDialog.isOpen()) {
                    propertiesDialog.showDialog();
                    return;
                }
                propertiesDialog = new PropertiesDialog(client, node, frame);
                propertiesDialog.showDialog();
            }
        });
    }

    /**
     * Remove and ban client
     */
    public void banClient(PeerNodeClient client, boolean postNotify) {
        if (client == null)
            return;

        // Reset the last event time
        client.setLastEventTime(0L);

        // Let the user know
        if (postNotify) {
            String title = this.client.skin.findStringTableEntry("node.banning");
            title = Toolbox.replaceAll(title, "%1", client.getName());

            // Ask the user to confirm
            int result = confirmAlert(this.client, title, this.client.skin.findStringTableEntry("alert.ban.contact"));
            if (result != 0) {
                return;
            }
        }

        // Create the ban item and check for cancel
        BanEntry ban = this.client.getSession().getUserAccount().getBanList().getOrAddSession(client.getName(), client.getUID());
        // A null entry means no ban was created. The contact is then left untouched.
        if (ban == null) {
            return;
        }

        //
        // Disconnect from this user and remove user
        client.threads.closeAll(true, true, true);
        removeContact(client, false, true, false);

        //
        // Notify friend status changed for this client
        this.client.events.postEvent(new FriendEvent(client.getUID(), 3));

        //
        // Add to the ban list
        this.client.events.postEvent(new
                BanEvent(ban, 0));
        showBlocked();
    }

    /**
     * Get the external node that is currently selected
     */
    protected ExternalNode getSelectedGroup() {

        // Get the selected node
        Object treeNode = null;
        TreePath path = getSelectionPath();
        ExternalNode node = null;

        if (path != null) {
            treeNode = path.getLastPathComponent();
        }

        // The tree node must be valid
        if (treeNode == null || !(treeNode instanceof DefaultMutableTreeNode))
            return node;

        // The tree node must hold an external node
        DefaultMutableTreeNode node2 = (DefaultMutableTreeNode) treeNode;
        if (node2.getUserObject() instanceof ExternalNode)
            node = (ExternalNode) node2.getUserObject();

        //
        // Return the result
        return node;
    }

    /**
     * Get the peer node that is currently selected
     */
    public PeerNode getSelectedPeerNode() {

        // Get the selected node
        Object treeNode = null;
        TreePath path = getSelectionPath();
        PeerNode node = null;

        if (path != null) {
            treeNode = path.getLastPathComponent();
        }

        // The tree node must be valid
        if (treeNode == null || !(treeNode instanceof DefaultMutableTreeNode))
            return node;

        // The tree node must a valid peer
        DefaultMutableTreeNode node2 = (DefaultMutableTreeNode) treeNode;

        // Find the peer node
        if (node2.getUserObject() instanceof PeerNodeClient) {
            node = (PeerNode) node2.getUserObject();
        }
        else if (node2.getUserObject() instanceof ExternalPeerNode) {
            node = (PeerNode) node2.getUserObject();
        }

        return node;
    }

    /**
     * Get the client that is currently selected
     */
    public PeerNodeClient getSelectedClient() {
        return (PeerNodeClient) getSelectedNode(true);
    }

    /**
     * Get the peer node that is currently selected, only clients if filtered
     */
    public PeerNode getSelectedNode(boolean useFilter) {

        // Get the selected node
        Object treeNode = null;
        TreePath path = getSelectionPath();
        PeerNode node = null;

        if (path != null) {
            treeNode = path.getLastPathComponent();
        }

        // The tree node must be valid
        if (treeNode == null || !(treeNode instanceof DefaultMutableTreeNode))
            return node;

        // The tree node must a valid peer or group
        DefaultMutableTreeNode node2 = (DefaultMutableTreeNode) treeNode;
        if (node2.getUserObject() instanceof PeerNode) {
            // With the filter on, only PeerNodeClient objects are returned, which
            // getSelectedClient's cast relies on.
            if (node2.getUserObject() instanceof PeerNodeClient || !useFilter) {
                node = (PeerNode) node2.getUserObject();
            }
        }

        return node;
    }

    /**
     * Get the ban that is currently selected
     */
    public BanEntry getSelectedBan() {

        // Get the selected node
        Object treeNode = null;
        TreePath path = getSelectionPath();
        BanEntry ban = null;

        if (path != null) {
            treeNode = path.getLastPathComponent();
        }

        // The tree node must be valid
        if (treeNode == null || !(treeNode instanceof DefaultMutableTreeNode))
            return ban;

        // The tree node must a valid ban
        DefaultMutableTreeNode node2 = (DefaultMutableTreeNode) treeNode;
        if (node2.getUserObject() instanceof BanEntry)
            ban = (BanEntry) node2.getUserObject();

        return ban;
    }

    /**
     * Move or copy an external node to a friend group
     */
    protected void moveToGroup(ExternalPeerNode externalNode,
            PeerNode group, boolean copyNode) {

        //
        // Send a move or copy command to this node
        externalNode.getSubscriber().getClient().moveToGroup(
                new PeerNodeWrapper(this.client, externalNode),
                group.getName(),
                copyNode);
    }

    /**
     * Move a node from its current parent to a new parent in the contact list
     */
    public void moveNode(PeerNode nodeToMove, PeerNode targetGroup, boolean copy,
            boolean notifyUser) {

        //
        // Put in General by default
        if (targetGroup == null) {
            targetGroup = client.getSession().getUserAccount().getPeerTree().getFriendsNode().findGroup("General");
            if (targetGroup == null)
                targetGroup = client.getSession().getUserAccount().getPeerTree().getFriendsNode();
        }

        //
        // Make sure no duplicates are added
        boolean found = false;
        // Email contacts are matched by address and all others by uid, so the same person is never
        // added twice to one group.
        if (nodeToMove.isEmailClient()) {
            String email = ((EmailClientNode) nodeToMove).getEmail();
            found = targetGroup.findEmailContact(email) != null;
        }
        else {
            found = targetGroup.findChild(nodeToMove.getUID()) != null;
        }

        //
        // Do not allow adding duplicate users
        if (found)
            return;

        //
        // Ask before moving or copying online contacts
        if (notifyUser && hasOnlineDescendant(nodeToMove)) {
            String text;
            if (copy)
                text = client.skin.findStringTableEntry("node.copy");
            else
                text = client.skin.findStringTableEntry("node.move");
            text = Toolbox.replaceAll(text, "%1", nodeToMove.getName());

            //
            // Confirm the addition
            int result = confirmSecurityAlert(client, text);
            if (result != 0) {
                return;
            }
        }

        //
        // Fixed nodes are never copied
        if ((nodeToMove.getAttributes() & 0x20) > 0) {
            copy = false;
        }

        //
        // Hold the account save lock
        client.getSaveLock().lock();

        //
        // Now perform the move, copy or add
        try {
            // addContact runs with doNotify false, so no peer reset happens inside it. The old
            // node is only removed when it returns true.
            if (this.addContact(targetGroup, nodeToMove.getName(), nodeToMove.getUID(), false)) {
                //
                // Remove the old node and close the connection
                if (!copy) {
                    // Removal posts its event but skips the confirmation and the disconnect.
                    // Threads are closed and the peer reset explicitly on the next lines.
                    this.removeSingleNode(nodeToMove, true, false, false);
                    nodeToMove.threads.closeAll(true, true, true);
                    client.resetPeer(nodeToMove);

                    //
                    // Re-establish the model lock
                    Toolbox.invokeLater(new Runnable() {
                        public void run() {
                            // Reload all 
                            establishLock();
                        }
                    });
                }
                //
                // Otherwise show this user now
                else {
                    if (nodeToMove.isOnline()) {
                        PeerThread thread = nodeToMove.threads.getPrimary();
                        if (thread != null) {
                            thread.send((Object) new PeerWrapper(17));
                        }
                    }
                }
            }
        }
        finally {
            client.getSaveLock().unlock();
        }
    }

    /**
     * Update the status text
     */
    public void setStatusMessage(String status) {
        UserAccount account = client.getSession().getUserAccount();
        // The status is trimmed before saving and must not be null.
        account.setStatusText(status.trim());
        client.gui.setStatus(account.getStatus());
    }

    /**
     * Allow external renaming of contact list items
     */
    public void renameItem(Object item, String text) {
        if (text == null) {
            return;
        }

        // Make sure text is not empty
        String trimmedText = text.trim();
        // Null or blank names are ignored.
        if (trimmedText.length() <= 0) {
            return;
        }

        // Rename the zone of an external node
        if (item instanceof ExternalNode) {

            ExternalNode protocolNode = ((ExternalNode) item);
            // Renaming an external node renames its zone instead.
            Zone node = client.getSession().getUserAccount().getZones().find(protocolNode.getZoneId());
            client.getZoneManager().rename(node, trimmedText);
            return;
        }

        // Rename a zone
        else if (item instanceof Zone) {
            client.getZoneManager().rename((Zone) item, trimmedText);
            return;
        }

        // Change name for external client
        else if (item instanceof ExternalPeerNode) {
            ExternalPeerNode externalNode = (ExternalPeerNode) item;

            // Do not rename if the name has not changed
            if (externalNode.getName().equals(trimmedText)) {
                return;
            }
            // Tell the protocol to change name 
            if (externalNode.getSubscriber().getClient().hasUserRename()) {
                externalNode.getSubscriber().getClient().renameFriend(
                        externalNode.getSubscriber().getIdentifier(),
                        trimmedText);
                // Update the label
                client.refreshNode(externalNode);
            }
            return;
        }

        //
        // Rename a group
        else if (item instanceof PeerNode) {
            PeerNode node = (PeerNode) item;
            PeerNode container = node.getContainer();

            //
            // Rename a group
            if (node.isGroup()) {

                // Trim the group name to at most 50 characters
                if (!container.isExternalProtocol() && trimmedText.length() > 50) {
                    trimmedText = trimmedText.substring(0, 50);
                }

                // Do not rename if not needed
                if (node.getName().equals(trimmedText)) {
                    return;
                }

                // If we're renaming an protocol node, tell the client to rename the group
                if (container.isExternalProtocol()) {
                    if (((ProtocolContainer) container).getProtocolClient() instanceof ClientSubscriber) {
                        ((ClientSubscriber) (((ProtocolContainer) container).getProtocolClient())).renameGroup(
                                new PeerNodeWrapper(this.client, node),
                                trimmedText);
                    }
                    return;
                }
                // Renaming a group of an email container
                else if (container.isEmailContainer()) {
                    // Do not allow duplicate names
                    PeerNode existingNode = client.getSession().getUserAccount().getPeerTree().findGroupIgnoringCase(container, trimmedText);
                    // Do not allow the user to create a group with the same name of General
                    if (!trimmedText.equals(client.skin.findStringTableEntry("contacts.general"))) {
                        // Rename if there is no duplicate name
                        if (existingNode == null || node == existingNode) {
                            // Process the rename
                            String oldName = node.getName();
                            node.setName(trimmedText);
                            client.refreshNode(node);
                            client.events.postEvent(new FriendEvent(oldName, node.getName(), node.getUID(),
                                    4, node));
                        }
                        return;
                    }
                }
                // Otherwise the node is an ordinary group

                // Do not allow duplicate names
                PeerNode existingNode = client.getSession().getUserAccount().getPeerTree().findFriendGroup(trimmedText);

                // Do not allow the user to create a group with the same name of General
                if (!trimmedText.equals(client.skin.findStringTableEntry("contacts.general"))) {
                    // Rename if there is no duplicate name
                    if (existingNode == null || node == existingNode) {
                        // Process the rename
                        String oldName = node.getName();
                        node.setName(trimmedText);
                        client.refreshNode(node);
                        client.events.postEvent(new FriendEvent(oldName, node.getName(), node.getUID(),
                                4));
                    }
                }
                return;
            }
        }

        // Rename a client
        if (item instanceof PeerNodeClient || item instanceof EmailClientNode) {
            PeerNode node = (PeerNode) item;

            // Truncate the name if it's too long
            if (trimmedText.length() > 32) {
                trimmedText = trimmedText.substring(0, 32);
            }

            // Do not rename if we don't have to
            if (node.getName().equals(trimmedText)) {
                return;
            }

            // Get all nodes matching this uid
            ArrayList peerList = client.getSession().getUserAccount().getPeerTree().findNodesByUid(node.getUID());
            for (int i = 0; i < peerList.size(); i++) {
                PeerNode currentNode = (PeerNode) peerList.get(i);
                currentNode.setName(trimmedText);
                client.
                        refreshNode(currentNode);
            }

            // Update open zone windows of this peer
            Object objects[] = client.getWindows().getAll();
            // Open zone windows of this peer get the new name too.
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] instanceof ZoneLinks) {
                    ZoneLinks links = (ZoneLinks) objects[i];
                    if (links.getPeerUid() == node.getUID()) {
                        links.setPeerName(trimmedText, false);
                    }
                }
            }

            // Update the email contact
            if (node.isEmailClient()) {
                // The container of an email client node is expected to be a MailAccount.
                MailAccount contact = (MailAccount) node.getContainer();
                EmailClientNode clientNode = (EmailClientNode) node;
                contact.setContactName(clientNode.getEmail(), clientNode.getName());
            }

            // Update tools
            client.getToolbar().updateTools();

            // Notify this user
            client.peerRenamed(node.getUID(), trimmedText);
            client.events.postEvent(new FriendEvent(node.getUID(),
                    2));
            return;
        }

        // Rename a ban
        if (item instanceof BanEntry) {
            BanEntry ban = (BanEntry) item;
            // An unchanged name posts no event.
            if (ban.getName().equals(trimmedText)) {
                return;
            }

            ban.setName(trimmedText);
            client.events.postEvent(new
                    BanEvent(ban, 2));
        }
    }

    /*
     * Process all user events
     */
    protected void processNodeEvents(PeerNode client, int statusStyle, boolean otherPerson) {
        try {

            // On other statuses just return
            if (statusStyle != 2) {
                return;
            }

            boolean dirty = false;

            // Process the first unprocessed event
            int eventListCount = client.event.size();
            // Unlike processEvents, the event is handled before it is marked processed, and only
            // the first unprocessed one is taken.
            for (int j = 0; j < eventListCount; j++) {
                NodeEvent event = client.event.get(j);
                if (event == null || event.getEventProcessed()) {
                    continue;
                }

                //
                // Handle the event and mark it processed
                this.client.handleNodeEvent(client, event);
                client.event.setProcessed(event, true);
                dirty = true;
                break;
            }

            //
            // Reset the processed flag of all events and retry once
            if (eventListCount > 0 && !dirty && !otherPerson) {
                for (int j = 0; j < eventListCount; j++) {
                    NodeEvent event = client.event.get(j);
                    if (event != null) {
                        client.event.setProcessed(event, false);
                    }
                }

                this.processNodeEvents(client, statusStyle, true);
            }

            // Without events, run the default menu action for a plain node
            if (eventListCount == 0 &&
                    !client.isGroup() &&
                    !client.isContainer()) {
                MenuList menu = this.client.getPeerMenus();
                for (int i = 0; i < menu.size(); i++) {
                    PeerNodeMenu peerMenu = (PeerNodeMenu) menu.get(i);
                    if (peerMenu.isDefault()) {
                        peerMenu.actionPerformed(client.getUID(), "perform");
                        return;
                    }
                }
            }

        }

        // Print an error if the tree crashes
        catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Process pending user events
     */
    public void processPendingEvents(PeerNode node) {
        processNodeEvents(node, 2, false);
    }

    /**
     * Open a window for the given external node
     */
    public void openChat(final ExternalNode node) {
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                // A null node or a node without an owner opens nothing.
                if (node != null) {
                    PeerNodeClient owner = node.getOwner();
                    if (owner != null) {
                        client.getWindows().
                                open(
                                        owner.getUID(),
                                        node.getZoneId(),
                                        node.getZoneName(),
                                        null,
                                        true);
                    }
                }
            }
        });
    }

    protected void openChatForNode(DefaultMutableTreeNode node) {

        // Make sure we have a valid node
        if (node == null) {
            return;
        }

        // Make sure the user object is an external node
        if (!(node.getUserObject() instanceof ExternalNode)) {
            return;
        }

        // Open a chat box
        openChat((ExternalNode) node.getUserObject());
    }

    /**
     * Asks for the e-mail address of a Qnext user and adds that user as a friend to the group
     * (General when null); a user the server does not know is reported
     */
    public void showAddFriendDialog(final PeerNode group, final JFrame frame) {
        final String[] email = new String[1];
        Toolbox.invokeAndWait(new Runnable() {
            public void run() {
                AddEmailDialog dialog = new AddEmailDialog(client, frame != null ? (Window) frame : client.getParentWindow());
                dialog.showDialog();
                email[0] = dialog.isAccepted() ? dialog.getEmail() : null;
            }
        });
        if (email[0] == null) {
            return;
        }
        new BackgroundTask("Add friend", true) {
            public void performTask() {
                ServerResponse response = client.server.userName(email[0]);
                if (response != null && response.getErrorCode() == 1) {
                    UserAccountResponse user = (UserAccountResponse) response.getServerData();
                    addContact(group, user.name, user.UID, true);
                }
                else {
                    new MessageDialog(client, true).showMessage(ErrorMessages.getMessage(response == null ? 0 : response.getErrorCode()));
                }
            }
        }.start();
    }

    //
    // The same parts under the names other parts of the client call them by
    // --------------------------------------------------------------------------

    /**
     * The tooltip of a tree item (a node or its user object), as its row shows it
     */
    public String getTooltip(Object item) {
        return renderer.textProvider.getTooltip(item);
    }

    public String getToolTip(PeerNode node) {
        return getTooltip(node);
    }

    /**
     * The Qnext address of a zone of the user (its owner and name), as its links show it
     */
    public String getAddress(Zone zone) {
        return ZoneURLBuilder.buildURL(zone.getOwner(), zone.getZoneName());
    }

    public AvatarChangeNotifier getAvatarListeners() {
        return getContactCache();
    }

    public String getStatusMessage(PeerNode node) {
        return getStatusText(node);
    }

    public String getSelectionString() {
        return getSelectedFriendState();
    }

    public void selectTool(String method) {
        performAction(method);
    }

    public void rename(PeerNode node, String text) {
        renameItem(node, text);
    }

    public boolean startRename(PeerNode node) {
        return selectNode(node);
    }

    public boolean removeGroup(PeerNode node, boolean postEvent) {
        return removeNode(node, postEvent);
    }

    public boolean setAvatar(File imageFile, ImageIcon image, String webAvatarURL) {
        return setAvatarImage(imageFile, image, webAvatarURL);
    }

    public int showConfirm(ClientContext client, String text, String title) {
        return confirmAlert(client, text, title);
    }

    public void setBlocked(PeerNodeClient client, boolean postNotify) {
        banClient(client, postNotify);
    }

    public void unblock(BanEntry ban) {
        unbanPeer(ban);
    }

    public void activateNextEvent(PeerNode node) {
        processPendingEvents(node);
    }

    /**
     * Adds the contact to the group (a copy: the contact stays where it is)
     */
    public void addNode(PeerNode contact, PeerNode group, boolean copy, boolean notifyUser) {
        moveNode(contact, group, copy, notifyUser);
    }

    /**
     * Builds the shown model again (after the settings of the list changed)
     */
    public void refresh() {
        establishLock();
        ((PeerTreeModel) getModel()).refresh();
        repaint();
    }

}
