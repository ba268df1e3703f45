/*
 * Binds an InstanceList to an Audience. The constructor installs the renderer, the mouse and key
 * listeners and a drop target. Drops, Delete presses and popup menu picks then become include or
 * exclude actions, and refresh reloads the list from getSendNodes. syncAudience compares the
 * unedited base list with the edited one and passes only the differences to AudienceTools. The
 * Send menu item invites through InviteTools, expanding containers, groups and the friends node
 * into single peers.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.ListSelectionModel;

import qnext.client.server.ClientContext;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.EmailClientNode;
import qnext.client.user.PeerNode;
import qnext.client.user.Zone;

public final class AudienceAdapter implements MouseListener, ActionListener, KeyListener, PeerDropSubscriber
{
    // Class Constants
    //
    
    private static final int SEND_ACTION   = 0;
    /**
     * Menu item IDs passed to constructMenuItem and read back in actionPerformed; 60 is the ID of
     * the Properties item.
     */
    private static final int REMOVE_ACTION = 1;

    // Class Members
    //
    
    private ClientContext client;
    private InstanceList list;
    /**
     * May be null; Send then does nothing and buildMenu never offers Resend.
     */
    private Zone share;
    private ShareEdit editor;
    private Audience audience;

    // Class Constructor
    //

    protected AudienceAdapter(ClientContext client, ShareEdit editor, Zone share, InstanceList list)
    {
        this.client = client;
        this.editor = editor;
        this.list = list;
        this.share = share;
        // The same AudienceHelp goes to Audience, which returns it for an empty list, and to the
        // renderer, which draws its component.
        AudienceHelp help = new AudienceHelp(client, list);
        audience = new Audience(client, share, help);
        // Single selection lets selectItem, keyPressed and showPopup act on one selected value.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new AudienceDisplay(client, help));
        list.addMouseListener(this);
        list.addKeyListener(this);
        // This adapter is the drop subscriber, so dropped nodes arrive in peerDropped.
        list.setDropTarget(new PeerDrop(this, null, true, true, true, true));
        // A non-null tooltip registers the list with Swing's ToolTipManager, which then shows the
        // per-cell tooltip the renderer sets.
        list.setToolTipText("");
    }

    // Class Methods
    //

    protected void syncAudience(Zone share)
    {
        AudienceTools tools = new AudienceTools(client, this, share);
        
        //remove and add visible nodes
        Object[] cur  = audience.getSendNodes();
        // prev holds only PeerNodes, since getNodes never adds the help placeholder, so the casts
        // below hold.
        Object[] prev = audience.getNodes();        
        
        // Example: base {A, B} and edited {B, C}: A is removed from the share, then C is added.
        for(int i=0;i<prev.length;i++) {
            if(audience.findMatch((PeerNode)prev[i], cur) == null)
                tools.removeNodeFromAudience((PeerNode)prev[i]);
        }
        
        for(int i=0;i<cur.length;i++) {
            // The instanceof test skips the help placeholder returned when the edited list is
            // empty.
            if((cur[i] instanceof PeerNode) && (audience.findMatch((PeerNode)cur[i], prev) == null))
                tools.addNodeToAudience((PeerNode)cur[i]);
        }
    }

    /**
     * Compares by identity, so a node rebuilt by the latest getSendNodes call is not reselected
     * and the list is left with no selection.
     */
    private void selectItem(Object node, Object[] nodes)
    {
        if(node != null) {
            for(int i = 0; i < nodes.length; i++) {
                if(node == nodes[i]) {
                    list.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    /**
     * Synchronized, like refresh, so two reloads of the list data never interleave.
     */
    protected synchronized void refreshAndSelect(Object node)
    {
        Object[] nodes = audience.getSendNodes();
        list.setListData(nodes);
        selectItem(node, nodes);
    }

    protected synchronized void refresh()
    {
        // Read before setListData, which replaces the model and drops the old selection.
        Object node = list.getSelectedValue();
        Object[] nodes = audience.getSendNodes();
        list.setListData(nodes);
        selectItem(node, nodes);
    }

    /**
     * Matches by UID and exact name rather than identity, because the list holds the tree's
     * resolved instance, not the dropped one; it also scrolls the row into view.
     */
    protected void selectNode(PeerNode node)
    {
        int size = list.getModel().getSize();
        for(int i = 0; i < size; i++) {
            Object curnode = list.getModel().getElementAt(i);
            if(curnode instanceof PeerNode) {
                PeerNode n = (PeerNode) curnode;
                if(n.getUID() == node.getUID() && n.getName().equals(node.getName())) {
                    list.setSelectedIndex(i);
                    list.ensureIndexIsVisible(i);
                    return;
                }
            }
        }
    }

    /**
     * Address doubles as name, so AudienceDisplay shows just the address for it.
     */
    protected void addEmail(String addr)
    {
        EmailClientNode ec = new EmailClientNode(client.getAccountManager().getAccount().getPeerTree(),
                                                 addr,
                                                 4);
        ec.setAddress(addr);
        addNode(ec);
    }

    private void addNode(PeerNode n)
    {
        // If the node is the anonymous node, resolve to the friends node
        // and while the single friends node can be included in the list,
        // no subnodes can be present.
        //
        PeerNode toadd = audience.resolveNode(n);
        // The local user is never added.
        if(toadd.getUID() == client.getLocalUid()) return;
        Object[] nodes = audience.getSendNodes();
        // A node that already has a match in the list changes nothing and triggers no refresh.
        if(audience.findMatch(toadd, nodes) == null) {
            // If the new node is the friends node, make sure to remove
            // all subnodes. Also, if the new node belongs to a qNext
            // protocol then make sure to remove all subnodes of the
            // friends node.
            //
            if(toadd.getUID() == -106) {
                // The friends node and nodes whose container isQnextProtocol never stand together:
                // adding the friends node excludes each such node currently listed.
                for(int i = 0; i < nodes.length; i++) {
                    if((nodes[i] instanceof PeerNode) == false) continue;
                    PeerNode node = (PeerNode) nodes[i];
                    if(node.getContainer() != null && node.getContainer().isQnextProtocol())
                        audience.exclude(node);
                }
            }
            else if(toadd.getContainer() != null && toadd.getContainer().isQnextProtocol()) {
                // The reverse case: adding a node whose container isQnextProtocol excludes the
                // friends node (UID -106).
                for(int i = 0; i < nodes.length; i++) {
                    if((nodes[i] instanceof PeerNode) == false) continue;
                    PeerNode node = (PeerNode) nodes[i];
                    if(node.getUID() == -106)
                        audience.exclude(node);
                }
            }
            // Appended after the excludes, so on replay the removals happen first and cannot drop
            // the new node.
            audience.include(toadd);
            refresh();

            // If the node being added is an external or email client, or a
            // protocol or email group, put the editor into its loading state.
            //
            if((toadd.isExternalClient() || toadd.isEmailClient())
                | (toadd.isGroup() && (toadd.isProtocolGroup() || toadd.getContainer().isEmailContainer())))
                editor.setComponentLoading(true);
        }
    }

    /**
     * An exclude is recorded even if the node is not listed; replaying it then removes nothing.
     */
    private void removeNode(PeerNode n)
    {
        audience.exclude(n);
        refresh();
    }

    public void peerDropped(PeerNode node, Object content)
    {
        // A dropped container for which isQnextProtocol is true stands for the anonymous node,
        // which addNode then maps through resolveNode. External protocol containers, unknown peer
        // clients and email containers are ignored.
        if(node.isQnextProtocol())
            node = client.getAccountManager().getAccount().getPeerTree().getAnonymousNode();
        else if(node.isExternalProtocol())
            return;
        else if(node.isPeerClient() && node.isKnownPeer() == false)
            return;
        else if(node.isEmailContainer())
            return;
        addNode(node);
        selectNode(node);
        // Focus moves to the list so the Delete key acts on the new selection at once.
        list.requestFocusInWindow();
    }

    /**
     * Recurses through external protocol containers and groups to their children; the friends node
     * expands to the visible nodes chosen by its own flag set. Only leaves other than the local
     * user are invited.
     */
    private void inviteNode(Invite in)
    {
        if(in.getNode().isExternalProtocol()) {
            PeerNode[] children = in.getNode().getChildren();
            for(int i = 0 ; i < children.length; i++)
                inviteNode(new Invite(children[i], in.getZone()));
        }
        else if(in.getNode().isGroup()) {
            PeerNode[] children = in.getNode().getChildren();
            for(int i = 0; i < children.length; i++)
                inviteNode(new Invite(children[i], in.getZone()));
        }
        else if(in.getNode().getUID() == -106) {
            ArrayList children = client.getAccountManager().getAccount().getPeerTree().getVisibleNodes(false,
                                                                                                 true,
                                                                                                 false,
                                                                                                 false,
                                                                                                 false,
                                                                                                 false,
                                                                                                 false);
            for(int i = 0; i < children.size(); i++)
                inviteNode(new Invite((PeerNode) children.get(i), in.getZone()));
        }
        else if(in.getNode().getUID() != client.getUID()) {
            InviteTools.sendInvite(client,in,"", true);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        // Only items built by buildMenu reach here, and each carries its node in the "node" client
        // property.
        InstanceMenuItem mi = (InstanceMenuItem) e.getSource();
        int actionid = client.skin.skinMenu.getMenuItemID(mi);
        PeerNode n = (PeerNode) mi.getClientProperty("node");
        switch(actionid) {
        case SEND_ACTION:
            // No share means no invitation to send.
            if(share != null)
                inviteNode(new Invite(n, share));
            break;
        case REMOVE_ACTION:
            removeNode(n);
            break;
        case 60:
            client.showProperties(n.getUID(), n.getName());
            break;
        }
    }

    /**
     * Always returns a menu with Send or Resend, Remove and a separator; Properties is added only
     * for non-group nodes other than the anonymous node.
     */
    protected SkinPopupMenu buildMenu(ActionListener listener, PeerNode selected)
    {
        SkinPopupMenu popup = new SkinPopupMenu();
        InstanceMenuItem mi;
        client.skin.skinMenu.initializePopup(popup);
        // Identity test against the tree's anonymous node, which has no invitation to look up.
        boolean anon = (selected == client.getAccountManager().getAccount().getPeerTree().getAnonymousNode());
        String send = "Menu.Audience.Send";
        // Resend replaces Send when the share already holds an invitation for the node's unique
        // ID.
        if(share != null && anon == false)
            if(share.getInvites().findInvitation(selected.getUniqueID()) != null)
                send = "Menu.Audience.Resend";
        mi = client.skin.skinMenu.constructMenuItem(send, 
                                                    "???",
                                                    listener, 
                                                    popup, 
                                                    SEND_ACTION);
        mi.putClientProperty("node", selected);
        mi = client.skin.skinMenu.constructMenuItem("Menu.Audience.Remove",
                                                    "???",
                                                    listener,
                                                    popup,
                                                    REMOVE_ACTION);
        mi.putClientProperty("node", selected);
        client.skin.skinMenu.addSeparator(popup);
        if(selected.isGroup() == false && anon == false) {
            mi = client.skin.skinMenu.constructMenuItem("Menu.PeerNode.Properties",
                                                        "???",
                                                        listener,
                                                        popup,
                                                        60);
            mi.putClientProperty("node", selected);
        }
        return popup;
    }

    /**
     * Called on both press and release because Swing raises the popup trigger on press on some
     * platforms and on release on others. The row under the pointer is selected first, so menu
     * actions apply to it.
     */
    private void showPopup(MouseEvent e)
    {
        if(e.isPopupTrigger()) {
            // locationToIndex gives the nearest row even below the last one, and -1 only for an
            // empty list.
            int index = list.locationToIndex(e.getPoint());
            if(index >= 0) {
                list.setSelectedIndex(index);
                list.requestFocusInWindow();
                Object selected = list.getSelectedValue();
                if(selected instanceof PeerNode) {
                    PeerNode n = (PeerNode) selected;                    
                    // The help placeholder and other node kinds get no menu.
                    if(n.isEmailClient() || n.isGroup() || n.getUID() == -106
                        || (n.isPeerClient()) || (ExternalPeerNode.isExternalID(n.getUID()))) {
                        SkinPopupMenu popup = buildMenu(this, n);
                        if(popup != null)
                            popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
        }
    }

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    public void mouseClicked(MouseEvent e) {}

    public void mouseReleased(MouseEvent e)
    {
        showPopup(e);
    }

    public void mousePressed(MouseEvent e)
    {
        showPopup(e);
    }

    /**
     * After a delete, the selection stays at the same index or moves to the new last row. Example:
     * deleting the only node leaves {help}, size 1, so index 0 selects the placeholder.
     */
    public void keyPressed(KeyEvent e)
    {
        if(e.getKeyCode() == KeyEvent.VK_DELETE) {
            Object selected = list.getSelectedValue();
            int index = list.getSelectedIndex();
            if(selected instanceof PeerNode) {
                removeNode((PeerNode) selected);
                if(index >= list.getModel().getSize())
                    index = list.getModel().getSize() - 1;
                if(index >= 0) {
                    list.setSelectedIndex(index);
                    list.ensureIndexIsVisible(index);
                }
            }
        }
    }

    public void keyReleased(KeyEvent e) {}

    public void keyTyped(KeyEvent e) {}
}
