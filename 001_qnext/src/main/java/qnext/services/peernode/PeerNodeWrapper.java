/*
 * Gives callers a view of one contact-tree node through the shared ClientContext, without handing
 * out the PeerNode itself. Many queries tolerate a missing node and answer false, 0, an empty
 * array or the "node.unknown" string. Tree edits go through the session's peer tree, and display
 * actions go through the GUI's user tree. Navigation methods wrap each related node in a new
 * wrapper on every call, and because equals is not overridden, two wrappers for one node are
 * distinct objects.
 */
package qnext.services.peernode;

import javax.swing.ImageIcon;

import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.EmailClientNode;
import qnext.client.user.ProtocolContainer;

public final class PeerNodeWrapper  implements Comparable {
    private ClientContext server;
    /**
     * May be null when the UID constructor's lookup yields null; the guarded accessors then fall
     * back to defaults and nodeExists returns false.
     */
    private PeerNode node;

    public PeerNodeWrapper(ClientContext server, int UID) {
        this.server = server;
        // Looks the node up by UID in the current session's peer tree once, at construction, and
        // keeps that reference.
        this.node = server.getSession().getPeerTree().findNodeByUid(UID);
    }

    public PeerNodeWrapper(ClientContext server, PeerNode node) {
        this.server = server;
        this.node = node;
    }

    public String toString() {
        return node == null ? "???" : node.toString();
    }

    /**
     * Orders wrappers by their text with case-sensitive String.compareTo; a wrapper without a node
     * sorts as "???", and any object works as other since only its toString is used.
     */
    public int compareTo(Object other) {
        return toString().compareTo(other.toString());
    }

    /**
     * Null when the node has no container; otherwise a fresh wrapper around it, as in getGroup and
     * findGroup.
     */
    public PeerNodeWrapper getContainer() {
        PeerNode aux = node.getContainer();
        if (aux == null)
            return null;
        return new PeerNodeWrapper(server, aux);
    }

    public PeerNodeWrapper getGroup() {
        PeerNode aux = node.getGroup();
        if (aux == null)
            return null;
        return new PeerNodeWrapper(server, aux);
    }

    /**
     * Adds friend's node under this node in the session's peer tree and returns the peer tree's
     * result.
     */
    public boolean addChild(PeerNodeWrapper friend) {
        return server.getSession().getPeerTree().addChild(node, friend.node);
    }

    public boolean triggerRename() {
        return server.gui.getUserTree().startRename(node);
    }

    public boolean remove() {
        // Detaches this node from its own parent in the peer tree.
        return server.getSession().getPeerTree().removeChild(node.getParent(), node);
    }

    public void update() {
        // Passes node.getNode() to the peer tree model's nodeChanged; resort does the same with
        // resortNode.
        server.getSession().getPeerTree().getTreeModel().nodeChanged(node.getNode());
    }

    public void resort() {
        server.getSession().getPeerTree().getTreeModel().resortNode(node.getNode());
    }

    public PeerNodeWrapper findGroup(String group) {
        PeerNode aux = node.findGroup(group);
        if (aux == null)
            return null;
        return new PeerNodeWrapper(server, aux);
    }

    public int getChildCount() {
        return node.getChildCount();
    }

    /**
     * Wraps each child in order, each in a new wrapper.
     */
    public PeerNodeWrapper[] getChildren() {
        PeerNode[] aux = node.getChildren();
        PeerNodeWrapper retVal[] = new PeerNodeWrapper[aux.length];
        for (int i = 0; i < aux.length; i++)
            retVal[i] = new PeerNodeWrapper(server, aux[i]);
        return retVal;
    }

    public PeerNodeWrapper getParent() {
        // Unlike getContainer and getGroup, this checks for a missing node and returns null for
        // it.
        if (node == null)
            return null;
        return node.getParent() == null ? null : new PeerNodeWrapper(server, node.getParent());
    }

    public boolean nodeExists() {
        return node != null;
    }

    public boolean isVisible() {
        return node != null && node.isVisible();
    }

    public void setVisible(boolean isVisible) {
        if (node != null)
            node.setVisible(isVisible);
    }

    public boolean isOnline() {
        return node != null && node.isOnline();
    }

    public boolean isKnown() {
        return node != null && node.isKnownPeer();
    }

    public boolean isGroup() {
        return node != null && node.isGroup();
    }

    /**
     * 0 stands for no node.
     */
    public int getUID() {
        return node != null ? node.getUID() : 0;
    }

    public boolean isQnextClient() {
        return node != null && node.isPeerClient();
    }

    public boolean isMobileClient() {
        return node != null && node.isMobileClient();
    }

    public boolean isWebClient() {
        return node != null && node.isWebClient();
    }

    public boolean hasDirectConnection() {
        return node != null && node.hasDirectConnection();
    }

    public boolean useP2P() {
        return node != null && node.useP2P();
    }

    public boolean isEmailClient() {
        return node != null && node.isEmailClient();
    }

    public boolean isProtocolNode() {
        return node.isExternalProtocol();
    }

    public boolean isExternalNode() {
        // True only for ExternalPeerNode instances; a null node gives false, since instanceof is
        // false for null.
        return node instanceof ExternalPeerNode;
    }

    public PeerNodeSubscriber getPeerNodeSubscriber() {
        // The isExternalNode check guards the cast; other nodes give null.
        return isExternalNode() ? ((ExternalPeerNode)node).getSubscriber() : null;
    }

    public ProtocolSubscriber getClientSubscriber() {
        // Casts to ProtocolContainer only when isExternalProtocol reports true, otherwise null.
        return isProtocolNode() ? ((ProtocolContainer)node).getProtocolSubscriber() : null;
    }

    public String getEmail() {
        // Falls back to the string table entry "node.unknown" when there is no node or the node is
        // not an email client.
        return node == null || !node.isEmailClient() ? server.strings.findStringTableEntry("node.unknown") :
                ((EmailClientNode)node).getEmailAddress();
    }

    public String getName() {
        return node != null ? node.getName() : server.strings.findStringTableEntry("node.unknown");
    }

    public String getToolTip() {
        return server.gui.getUserTree().getToolTip(node);
    }

    public Object[] getEvents() {
        // No node yields an empty array rather than null.
        return node != null ? node.event.getEvents() : new Object[0];
    }

    public int getEventCount() {
        return node != null ? node.event.getEventCount() : 0;
    }

    public String getStatusMessage() {
        return server.gui.getUserTree().getStatusMessage(node);
    }

    public int getState() {
        // Picks the state by node kind, checked in this order. Email clients always read as
        // online. Peer clients read as offline when not online and otherwise give their own state
        // code. External clients give their subscriber's state. Anything else, or no node, is
        // STATUS_OFFLINE. E.g. an online peer client with state 1 returns STATUS_AWAY.
        if (node != null) {
            if (node.isEmailClient())
                return ClientSubscriber.STATUS_ONLINE;
            else if (node.isPeerClient()) {
                if (!node.isOnline())
                    return ClientSubscriber.STATUS_OFFLINE;
                return ((PeerNodeClient)node).getState();
            } else if (node.isExternalClient()) {
                return ((ExternalPeerNode)node).getSubscriber().getState();
            }
        }
        return ClientSubscriber.STATUS_OFFLINE;
    }

    public ImageIcon getProtocolIcon() {
        // The icon manager receives the raw node, which may be null, and decides the icon.
        return server.getIconManager().getProtocolIcon(node);
    }


    public ImageIcon getStateIcon(boolean large) {
        return server.getIconManager().getStateIcon(node, large);
    }

    public void activateNextEvent() {
        // Does nothing when there is no node.
        if (node != null)
            server.gui.getUserTree().activateNextEvent(node);
    }
}
