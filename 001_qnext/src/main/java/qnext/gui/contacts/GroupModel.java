/*
 * Keeps a filtered, sorted Swing view of the account's peer tree, with groups, clients, their
 * external entries, the visitors label and the ban list, under one container row per protocol or
 * mail account. lockEstablished builds the whole view from the account's peer tree, and on
 * rebuilds it captures expansion first and restores it afterwards. After the first build the model
 * listens to the tree's source model, and the treeNodes* callbacks copy single insertions,
 * removals and changes into this view. insertPeerNode places each peer using a chain of ancestor
 * rows, and insertOrphanNodes links chain entries that are not yet in the tree only once something
 * visible is placed under them. Display switches come from per-tree parameter overrides or else
 * the server settings, combined with the filter stored by applyChange. savedNodes and
 * collapseTimes carry state from removal callbacks to later insertion callbacks.
 */
package qnext.gui.contacts;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrame;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.server.ServerSettings;
import qnext.client.user.BanEntry;
import qnext.client.user.EmailClientNode;
import qnext.client.user.ExternalNode;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.ContainerOrder;
import qnext.client.user.GroupOrder;
import qnext.client.user.MailAccount;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ProtocolContainer;
import qnext.services.peernode.ClientSubscriber;

/**
 * The GroupModel append a hierarchy of groups and contacts to a
 * tree component.
 *
 */
public final class GroupModel extends PeerTreeModel {

    private static final boolean DEBUG = false;

    /**
     * Nodes removed during a resort, kept for re-insertion
     */
    private Hashtable savedNodes = new Hashtable();

    /**
     * How long after a client node was emptied while expanded
     * it is expanded again when an entry returns.
     */
    private static final int EXPAND_WINDOW_MS = 2000;

    /**
     * Recorded times at which an expanded client node lost its
     * last external entry.  This is used to expand the node again
     * if an entry returns shortly afterwards.
     */
    private Hashtable collapseTimes = new Hashtable();

    /**
     * The current set of server side settings
     */
    private ServerSettings settings = null;

    /**
     * The current filter, if any
     */
    private ContactFilter filter;

    /**
     * Construct a group model for the specified component.
     *
     * @param tree the contact tree
     */
    public GroupModel(ContactTree tree, SkinFrame frame,
        DefaultMutableTreeNode root) {
        super(tree, frame, root);
        // Hands this instance to setSort; the compareNodes override further down supplies the
        // ordering for this view.
        setSort(this);
    }

    @Override
    protected void applyChange(ContactFilter filter) {
        // Only records the filter and re-evaluates nothing; existing rows change only when later
        // calls to isVisibleNode, isNodeVisible, hasVisibleContent or lockEstablished consult it.
        this.filter = filter;
    }

    private int getSortType() {
        if (tree.getParameters().iSortTypeOverride()) {
            return tree.getParameters().getSortType();
        } else {
            return settings.getSortType();
        }
    }

    /**
     * Decides whether groups without children may still be shown; isNodeVisible reads it only
     * while no filter is active.
     */
    private boolean isShowEmptyGroups() {
        if (tree.getParameters().isShowEmptyGroupsOverride()) {
            return tree.getParameters().isShowEmptyGroups();
        } else {
            return settings.isShowEmptyGroups();
        }
    }

    /**
     * Check if the peer has been blocked/hidden
     */
    private boolean isExternalHidden(PeerNode node) {
        // Only external clients can be hidden, and for them the result is the blocked flag; every
        // other peer type returns false.
        if (node.isExternalClient()) {
            ExternalPeerNode ext = (ExternalPeerNode)node;
            if (ext.isBlocked()) {
                return true;
            }
            return ext.isBlocked();
        }
        return false;
    }

    /**
     * Offline peers that fail this switch can still appear when an active filter matches their
     * name, as in the offline branch of insertPeerNode.
     */
    private boolean isShowOffline() {
        if (tree.getParameters().isShowOfflineOverride()) {
            return tree.getParameters().isShowOffline();
        } else {
            return settings.isShowOffline();
        }
    }

    /**
     * Used first by hasVisibleContent: when no filter is active and this is true, every container
     * counts as having content.
     */
    private boolean isShowOfflineAccounts() {
        if (tree.getParameters().isShowOfflineAccountsOverride()) {
            return tree.getParameters().isShowOfflineAccounts();
        } else {
            return settings.isShowOfflineAccounts();
        }
    }

    /**
     * When false, lockEstablished skips mail containers unless a filter is active.
     */
    private boolean isShowEmailAccounts() {
        if (tree.getParameters().isShowEmailAccountsOverride()) {
            return tree.getParameters().isShowEmailAccounts();
        } else {
            return settings.isShowEmailAccounts();
        }
    }

    /**
     * Returns true when the drop is accepted and starts the matching PeerAction. A target for
     * which peer.isAncestor(target) holds is refused before anything starts.
     */
    private boolean handlePeerDrop(DefaultMutableTreeNode node, DefaultMutableTreeNode targetNode, boolean copy) {
        PeerNodeClient peer = (PeerNodeClient)node.getUserObject();
        if (targetNode.getUserObject() instanceof PeerNode) {
            PeerNode target = (PeerNode)targetNode.getUserObject();
            if (peer.isAncestor(target)) {
                return false;
            }
            if (target.isGroup()) {
                // Copying needs a known peer; a copy request for an unknown peer falls through to
                // action code 15, the same code a plain move uses.
                if (copy && peer.isKnownPeer()) {
                    new PeerAction(tree, peer, null, target, null, 16).start();
                } else {
                    new PeerAction(tree, peer, null, target, null, 15).start();
                }
                return true;
            }
        } else if (targetNode.getUserObject() instanceof GroupLabel && ((GroupLabel)targetNode.getUserObject()).getId() == 1) {
            // Dropping on the visitors label (id 1) starts action code 1 only when attribute bit
            // 0x20 is clear and the peer is known, but the drop counts as accepted in every case.
            if ((peer.getAttributes() & 0x20) == 0 && peer.isKnownPeer()) {
                new PeerAction(tree, peer, null, null, null, 1).start();
            }
            return true;
        }
        return false;
    }

    /**
     * Same shape as handlePeerDrop, but copying does not depend on isKnownPeer and there is no
     * visitors-label case, so any non-group target is refused.
     */
    private boolean handleRosterDrop(DefaultMutableTreeNode node, DefaultMutableTreeNode targetNode, boolean copy) {
        EmailClientNode roster = (EmailClientNode)node.getUserObject();
        if (targetNode.getUserObject() instanceof PeerNode) {
            PeerNode target = (PeerNode)targetNode.getUserObject();
            if (roster.isAncestor(target)) {
                return false;
            }
            if (target.isGroup()) {
                if (copy) {
                    new PeerAction(tree, roster, null, target, null, 16).start();
                } else {
                    new PeerAction(tree, roster, null, target, null, 15).start();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Groups take the friend through tree.moveToGroup. A non-PeerNode target, which findParentNode
     * can only return as the visitors label, plays the error sound. A container target returns
     * false without a sound.
     */
    private boolean handleFriendDrop(DefaultMutableTreeNode node, DefaultMutableTreeNode targetNode, boolean copy) {
        ExternalPeerNode peer = (ExternalPeerNode)node.getUserObject();
        if (targetNode.getUserObject() instanceof PeerNode) {
            PeerNode target = (PeerNode)targetNode.getUserObject();
            if (target.isGroup()) {
                tree.moveToGroup(peer, target, copy);
                return true;
            }
        } else {
            SoundEffects.play("error");
        }
        return false;
    }

    /**
     * Reorders a group inside the account's GroupOrder. parent is the resolved drop target and
     * targetNode is the row under the pointer, so moveChildren is true when the drop landed on a
     * row below the target group rather than on the group row itself.
     */
    private boolean handleContactMove(DefaultMutableTreeNode node, DefaultMutableTreeNode targetNode, DefaultMutableTreeNode parent) {
        PeerNode group = (PeerNode)node.getUserObject();
        if (parent.getUserObject() instanceof PeerNode) {
            PeerNode target = (PeerNode)parent.getUserObject();
            boolean moveChildren = targetNode != parent;
            // Dropping a group onto itself is accepted and changes nothing.
            if (group == target) {
                return true;
            }
            // The order is changed, the tree re-sorted and the order saved, and then false is
            // returned to the caller.
            tree.getClient().getSession().getUserAccount().getGroupOrder().moveGroup(group, target, moveChildren);
            tree.refreshOrder();
            tree.getClient().saveOrder();
            return false;
        }
        return false;
    }

    /**
     * The container counterpart of handleContactMove, working on ContainerOrder. It also returns
     * false after reordering and true only for a drop onto itself.
     */
    private boolean handleContainerMove(DefaultMutableTreeNode node, DefaultMutableTreeNode targetNode, DefaultMutableTreeNode parent) {
        PeerNode container = (PeerNode)node.getUserObject();
        if (parent.getUserObject() instanceof PeerNode) {
            PeerNode target = (PeerNode)parent.getUserObject();
            boolean moveChildren = targetNode != parent;
            if (container == target) {
                return true;
            }
            tree.getClient().getSession().getUserAccount().getContainerOrder().moveContainer(container, target, moveChildren);
            tree.refreshOrder();
            tree.getClient().saveOrder();
        }
        return false;
    }

    /**
     * Given a tree node, check if it can be moved to the target node
     *
     * @return true to allow move, false otherwise.
     */
    @Override
    public boolean canMove(DefaultMutableTreeNode node, DefaultMutableTreeNode targetNode, boolean copy) {
        // Resolves the real drop target first, then dispatches on the dragged object's type. The
        // specific client types are tested before the general PeerNode branch, so only groups and
        // containers reach that last branch. Any other dragged object, or a drop with no
        // resolvable target, is refused.
        DefaultMutableTreeNode target = findParentNode(targetNode);
        if (target != null) {
            if (node.getUserObject() instanceof EmailClientNode) {
                return handleRosterDrop(node, target, copy);
            }
            if (node.getUserObject() instanceof PeerNodeClient) {
                return handlePeerDrop(node, target, copy);
            }
            if (node.getUserObject() instanceof ExternalPeerNode) {
                return handleFriendDrop(node, target, copy);
            }
            if (node.getUserObject() instanceof PeerNode) {
                PeerNode peer = (PeerNode)node.getUserObject();
                if (peer.isGroup()) {
                    return handleContactMove(node, targetNode, target);
                } else if (peer.isContainer()) {
                    return handleContainerMove(node, targetNode, target);
                }
            }
        }
        return false;
    }

    @Override
    public DefaultMutableTreeNode findParentNode(DefaultMutableTreeNode targetNode) {
        if (targetNode != null) {
            boolean requireContainer = tree.getContactDropTarget().isDropIntoContainer();
            while (true) {
                if (requireContainer) {
                    if (targetNode.getUserObject() instanceof PeerNode) {
                        PeerNode peer = (PeerNode)targetNode.getUserObject();
                        if (peer.isContainer()) {
                            return targetNode;
                        }
                    }
                } else {
                    if (targetNode.getUserObject() instanceof PeerNode) {
                        PeerNode peer = (PeerNode)targetNode.getUserObject();
                        if (peer.isGroup()) {
                            return targetNode;
                        }
                    } else if (targetNode.getUserObject() instanceof GroupLabel && ((GroupLabel)targetNode.getUserObject()).getId() == 1) {
                        return targetNode;
                    }
                }
                // getParent of the root is null, which ends the loop.
                targetNode = (DefaultMutableTreeNode)targetNode.getParent();
                if (targetNode != null) {
                    continue;
                }
                break;
            }
        }
        return null;
    }

    /**
     * Depth-first walk that asks each ExternalPeerNode's subscriber client to remove the friend
     * from its parent group, using the parent's name. Friends whose parent is null are skipped.
     */
    private void removeFriendsRecursive(DefaultMutableTreeNode node) {
        if (node != null) {
            if (node.getUserObject() instanceof ExternalPeerNode) {
                ExternalPeerNode friend = (ExternalPeerNode)node.getUserObject();
                PeerNode target = friend.getParent();
                ClientSubscriber group = friend.getSubscriber().getClient();
                if (target != null) {
                    group.removeFriend(friend.getUID(), target.getName());
                }
            }
            // The children are copied into an array first, so the recursion walks a fixed snapshot
            // even if removing friends changes this row's children.
            DefaultMutableTreeNode[] children = new DefaultMutableTreeNode[node.getChildCount()];
            for (int i = 0; i < node.getChildCount(); i++) {
                children[i] = (DefaultMutableTreeNode)node.getChildAt(i);
            }
            for (int i = 0; i < children.length; i++) {
                removeFriendsRecursive(children[i]);
            }
        }
    }

    /**
     * Called when a user object is about to be deleted from the view.
     */
    @Override
    public void handleEvent(Object obj) {
        // findNodeByUserObject may return null when the object has no row here;
        // removeFriendsRecursive ignores a null node.
        DefaultMutableTreeNode node = findNodeByUserObject(rootNode, obj);
        removeFriendsRecursive(node);
    }

    /**
     * Pre-order depth-first search for the first peer, email or external client row. Groups,
     * containers and labels are only walked through.
     */
    private DefaultMutableTreeNode findFirstClientNode(DefaultMutableTreeNode parent) {
        if (parent.getUserObject() instanceof PeerNode) {
            PeerNode peer = (PeerNode)parent.getUserObject();
            if (peer.isPeerClient() || peer.isEmailClient() || peer.isExternalClient()) {
                return parent;
            }
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode node = findFirstClientNode((DefaultMutableTreeNode)parent.getChildAt(i));
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns the first peer node that is found in the tree model.
     */
    @Override
    public PeerNode getPeerNode() {
            // Returns null when the view holds no client row, for example before the first build
            // or when everything is filtered out.
            DefaultMutableTreeNode node = findFirstClientNode(rootNode);
            return node == null ? null : (PeerNode)node.getUserObject();
    }

    /**
     * Check if this is a node we should append into the tree.
     * Return true if its a peer, group or client.
     * Return false if we should ignore the item.
     *
     * @param userObject the peer node
     * @param nodeName the display name of the node
     */
    private boolean isVisibleNode(PeerNode userObject, String nodeName) {

        // Avoid displaying self-node, if we're configured to do so.
        if (!isShowSelf()) {
            // Self is hidden by comparing UIDs, so self rows disappear in every container when
            // isShowSelf is false.
            if (userObject.getUID() == tree.getClient().getSession().getSelfUid()) {
                return false;
            }
        }

        // Only append if we're linked to the model.  Otherwise
        // skip over it.
        if (userObject.getParent() == null) {
            // A null parent means the peer is detached from the account's tree, and the tests
            // below also dereference that parent.
            return false;
        }

        // Only groups and clients are shown.
        if (!userObject.isGroup() && !userObject.isPeerClient() && !userObject.isExternalClient() && !userObject.isEmailClient()) {
            // Containers are not accepted here; getOrCreateContainerNode creates them separately.
            return false;
        }

        // Skip if this node should not be displayed and if the node is
        // not a known peer.
        if (!tree.getParameters().isShowVisitors() && !userObject.isKnownPeer()) {
            return false;
        }

        // Clients outside of a container or group are only appended
        // when they belong to the local container.
        if (!userObject.isGroup() && !userObject.getParent().isContainer() && !userObject.getParent().isGroup()) {
            PeerNode localContainer = tree.getClient().getSession().getUserAccount().getPeerTree().getOnlineNode();
            if (userObject.getParent() != localContainer) {
                return false;
            }
        }

        // If this is a group, allow addition regardless of
        // whether we have any visible entries.
        if (userObject.isGroup()) {
            // Groups return before the name filter, so a filter never hides a group by its own
            // name; isNodeVisible decides whether it is shown.
            return true;
        }

        // Skip all nodes that don't match our filter text.
        if (filter != null) {
            // The filter is matched against the display text (treeNode.toString()), not the
            // account name.
            if (!filter.matches(nodeName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if the specified node is a group with the given name.
     */
    private boolean isGroupNamed(DefaultMutableTreeNode node, String name) {
        if (node.getUserObject() instanceof PeerNode) {
            PeerNode peer = (PeerNode)node.getUserObject();
            // The comparison ignores case, so groups named "Friends" and "friends" resolve to the
            // same row.
            if (peer.isGroup() && peer.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Search for a group by name, beginning with the parent object
     */
    private DefaultMutableTreeNode findGroupNode(DefaultMutableTreeNode parent, String groupName) {
        // Looks only at parent itself and its direct children, not at deeper levels.
        if (isGroupNamed(parent, groupName)) {
            return parent;
        }
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)parent.getChildAt(i);
            if (isGroupNamed(node, groupName)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Find a label node by the specified ID.
     */
    protected DefaultMutableTreeNode findLabelNode(DefaultMutableTreeNode parent, int id) {
        // Searches direct children only and returns the first label with the given id, or null.
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)parent.getChildAt(i);
            if (node.getUserObject() instanceof GroupLabel) {
                GroupLabel label = (GroupLabel)node.getUserObject();
                if (label.getId() == id) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * The blocked contacts (the account's ban list), one row each, under the blocked label (id 2)
     * at the end of the container; none while nobody is blocked.
     */
    private void insertBans(DefaultMutableTreeNode[] lastObj) {
        // Builds the label and its rows detached, one row per ban. insertOrphanNodes then links
        // the chain so the container row is in the tree before the label is appended as its last
        // child. Example: three bans give one label with three child rows.
        BanEntry[] bans = tree.getClient().getSession().getUserAccount().getBanList().getSessions();
        if (bans.length > 0) {
            DefaultMutableTreeNode label = new DefaultMutableTreeNode(new GroupLabel(frame.getSkin().findStringTableEntry("privacy.blocked"), 2));
            for (int i = 0; i < bans.length; i++) {
                label.add(new DefaultMutableTreeNode(bans[i]));
            }
            insertOrphanNodes(lastObj);
            insertNodeInto(label, lastObj[1], lastObj[1].getChildCount());
        }
    }

    /**
     * Given a list of parent nodes, insert any nodes that aren't
     * yet linked in at the current level.
     */
    private void insertOrphanNodes(DefaultMutableTreeNode[] lastObj) {

        // Scan for orphaned nodes.  They were ignored earlier,
        // but now that we have a parent node available we can insert
        // them.  Do a top down scan.
        for (int i = 1; i < lastObj.length; i++) {
            // The scan starts at 1 because lastObj[0] is the root, which has no parent but must
            // not be inserted. Going top down links each ancestor before its child, so every
            // insertion lands on an attached parent. Containers are always linked, groups only
            // when isVisible, and other user objects are left detached.
            if (lastObj[i].getParent() == null) {
                Object userObject = lastObj[i].getUserObject();
                if (userObject instanceof PeerNode) {
                    PeerNode peerUserObj = (PeerNode)userObject;
                    if (peerUserObj.isGroup() || peerUserObj.isContainer()) {
                        if (!peerUserObj.isGroup() || peerUserObj.isVisible()) {
                            insertNodeInto(lastObj[i],
                                lastObj[i - 1],
                                lastObj[i - 1].getChildCount());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first container in the chain. The chains built in this file put the container at
     * index 1, which is the fallback.
     */
    private DefaultMutableTreeNode findContainerNode(DefaultMutableTreeNode[] lastObj) {
        for (int i = 0; i < lastObj.length; i++) {
            if (lastObj[i].getUserObject() instanceof PeerNode && ((PeerNode)lastObj[i].getUserObject()).isContainer()) {
                return lastObj[i];
            }
        }
        return lastObj[1];
    }

    /**
     * Given a list of parent nodes, locate the node to insert the
     * peer into.  Online unknown peers go into the visitors node,
     * which is created if it does not already exist.
     */
    private DefaultMutableTreeNode findOrCreateVisitorsNode(PeerNode target, DefaultMutableTreeNode[] lastObj) {
        // Online peers that are not known go under the visitors label (id 1) of the chain's
        // container, created on demand and appended last. Everyone else goes to the chain's
        // deepest row, whose detached ancestors are linked first.
        DefaultMutableTreeNode parent = lastObj[lastObj.length - 1];
        if (target.isOnline() && !target.isKnownPeer()) {
            DefaultMutableTreeNode visitors = findLabelNode(findContainerNode(lastObj), 1);
            if (visitors == null) {
                visitors = new DefaultMutableTreeNode(new GroupLabel(frame.getSkin().findStringTableEntry("node.label.visitors"), 1));
                DefaultMutableTreeNode container = findContainerNode(lastObj);
                insertNodeInto(visitors, container, container.getChildCount());
            }
            return visitors;
        }
        if (parent.getParent() == null) {
            insertOrphanNodes(lastObj);
        }
        return parent;
    }

    /**
     * Create a new array of nodes that is one element larger
     * then the object passed to us.
     */
    private DefaultMutableTreeNode[] appendNode(DefaultMutableTreeNode[] arr, DefaultMutableTreeNode newObj) {
        // Returns a new array and leaves arr untouched, so sibling insertions can extend the same
        // prefix. Example: {root, container} plus group G gives {root, container, G}.
        DefaultMutableTreeNode[] newArr = new DefaultMutableTreeNode[arr.length + 1];
        System.arraycopy(arr, 0, newArr, 0, arr.length);
        newArr[newArr.length - 1] = newObj;
        return newArr;
    }

    /**
     * Append a peer node into the appropriate group.
     *
     * @param treeNode the peer node to append
     * @param lastObj the tree parent containers to use
     * @param shouldExpand true to expand new leafs
     * @return the appended node or null on errors.
     */
    private DefaultMutableTreeNode insertPeerNode(DefaultMutableTreeNode treeNode, DefaultMutableTreeNode[] lastObj, boolean shouldExpand) {
        // Returns the row that now represents the peer, which may be an existing row or a
        // still-detached group, or null when the peer is hidden.
        PeerNode userObject = (PeerNode)treeNode.getUserObject();
        if (!isVisibleNode(userObject, treeNode.toString())) {
            return null;
        }
        DefaultMutableTreeNode parent = lastObj[lastObj.length - 1];
        if (userObject.isGroup()) {
            // An existing group row with the same name is reused, so same-named groups merge into
            // one row. A new group row is inserted only if isNodeVisible allows it; otherwise it
            // stays detached at the end of the child chain, and insertOrphanNodes links it once
            // one of its children is placed.
            DefaultMutableTreeNode groupNode = findGroupNode(parent, userObject.getName());
            if (groupNode != null) {
                treeNode = groupNode;
            } else if (isNodeVisible(treeNode)) {
                insertOrphanNodes(lastObj);
                insertNodeInto(treeNode, parent,
                    parent.getChildCount());
            }
            // Recurses with the group row appended to the chain, so its members land under it.
            insertChildren(userObject, appendNode(lastObj, treeNode), shouldExpand);
        } else if (userObject.isEmailClient()) {
            // Email clients are placed whatever their online state; findNodeByUserObject prevents
            // a second row for the same object.
            parent = findOrCreateVisitorsNode(userObject, lastObj);
            DefaultMutableTreeNode existingNode = findNodeByUserObject(parent, treeNode.getUserObject());
            if (existingNode == null) {
                insertNodeInto(treeNode, parent, parent.getChildCount());
            }
        } else if (userObject.isOnline()) {
            parent = findOrCreateVisitorsNode(userObject, lastObj);
            // When the slot is a PeerNode other than a group, such as the container at the end of
            // a two-element chain, the online peer gets no row and null is returned.
            if (parent.getUserObject() instanceof PeerNode) {
                if (!((PeerNode)parent.getUserObject()).isGroup()) {
                    return null;
                }
            } else {
                // Here the slot is the visitors label, so detached chain ancestors are linked
                // before adding to it.
                insertOrphanNodes(lastObj);
            }
            // An existing row is reused, so the external entries below are merged into it rather
            // than duplicated.
            DefaultMutableTreeNode existingNode = findNodeByUserObject(parent, treeNode.getUserObject());
            if (existingNode == null) {
                insertNodeInto(treeNode, parent, parent.getChildCount());
            } else {
                treeNode = existingNode;
            }
            if (userObject.isPeerClient()) {
                // Each ExternalNode of a peer client gets a child row unless one already exists
                // under this client.
                ExternalNode[] externals = ((PeerNodeClient)userObject).getPeerExternalNodeList().toArray();
                for (int i = 0; i < externals.length; i++) {
                    if (findNodeByUserObject(treeNode, externals[i]) == null) {
                        insertNodeInto(new DefaultMutableTreeNode(externals[i]), treeNode, treeNode.getChildCount());
                    }
                }
                // Expands only when asked to and when at least one external row exists.
                if (shouldExpand && treeNode.getChildCount() > 0) {
                    tree.expandPath(new TreePath(treeNode.getPath()));
                }
            }
        } else {
            // Don't consider how long offline nodes have been offline
            // for purpose of sorting.
            userObject.setLastEventTime(0);
    
            // Skip hidden peers unless blocked peers are shown, and skip
            // offline peers unless they are shown or match the filter.
            if ((tree.getParameters().isShowBlocked() || !isExternalHidden(userObject))
                && (isShowOffline() || (filter != null && filter.isFilterActive() && filter.matches(treeNode.toString())))) {
                // Offline peers are never visitors, so this returns the chain's deepest row,
                // linking any detached ancestors first.
                parent = findOrCreateVisitorsNode(userObject, lastObj);
                DefaultMutableTreeNode existingNode = findNodeByUserObject(parent, treeNode.getUserObject());
                if (existingNode == null) {
                    insertNodeInto(treeNode, parent, parent.getChildCount());
                }
            }
        }
        // When the new row is its parent's only child, the parent is expanded so the first entry
        // is visible. A group left detached has no parent and is skipped.
        if (treeNode.getParent() != null && treeNode.getParent().getChildCount() == 1) {
            tree.expandPath(new TreePath(((DefaultMutableTreeNode)treeNode.getParent()).getPath()));
        }
        return treeNode;
    }

    /**
     * Wraps each account child in a fresh tree row and places it with the same chain, so all
     * children share one parent context.
     */
    private void insertChildren(PeerNode userObject, DefaultMutableTreeNode[] nodeChain, boolean expanded) {
        for (int i = 0; i < userObject.getChildCount(); i++) {
            PeerNode child = userObject.getChildAt(i);
            insertPeerNode(new DefaultMutableTreeNode(child), nodeChain, expanded);
        }
    }

    /**
     * Rules for showing a group row. An invisible group is hidden. With the show-always flag and
     * no active filter it is shown. When attribute bit 0x20 is clear, bit 0x100 is set, or a
     * filter is active, it is shown only if show-empty-groups applies without a filter or it has
     * children; otherwise it is shown.
     */
    private boolean isNodeVisible(DefaultMutableTreeNode node) {
        PeerNode peer = (PeerNode)node.getUserObject();
        if (!peer.isVisible()) {
            return false;
        }
        if (!peer.isShowAlways() || (filter != null && filter.isFilterActive())) {
            if ((peer.getAttributes() & 0x20) == 0 ||
                (peer.getAttributes() & 0x100) != 0 ||
                (filter != null && filter.isFilterActive())) {
                // Example: with bit 0x20 clear, no filter, show-empty off and no children this
                // returns false; with one child it returns true. A freshly built row has no
                // children when insertPeerNode checks it, so under an active filter new groups
                // appear only through insertOrphanNodes.
                if ((filter == null || !filter.isFilterActive()) && isShowEmptyGroups()) {
                    return true;
                } else if (node.getChildCount() > 0) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a container row is worth showing, checked in order. While a filter is active
     * only the child count, or for an external protocol nothing, can make it true.
     */
    private boolean hasVisibleContent(DefaultMutableTreeNode node) {
        PeerNode peer = (PeerNode)node.getUserObject();
        if ((filter == null || !filter.isFilterActive()) && isShowOfflineAccounts()) {
            return true;
        } else if (node.getChildCount() > 0) {
            return true;
        } else if (peer == tree.getClient().getSession().getUserAccount().getPeerTree().getQnextNode() &&
            (filter == null || !filter.isFilterActive())) {
            return true;
        } else if (peer.isEmailContainer() && (filter == null || !filter.isFilterActive())) {
            return true;
        } else if (peer.isExternalProtocol()) {
            // The cast relies on isExternalProtocol holding only for ProtocolContainer instances.
            ProtocolContainer container = (ProtocolContainer)peer;
            if (container.getService() instanceof ClientSubscriber) {
                ClientSubscriber subscriber = (ClientSubscriber)container.getService();
                if (filter == null || !filter.isFilterActive()) {
                    // An empty external protocol container stays while its subscriber client
                    // reports online, and only while no filter is active.
                    return subscriber.isOnline();
                }
            }
        }
        return false;
    }


    /**
     * Get or create the model parent node for the given peer node.
     * The parent node should be a container, but if it isn't yet
     * present we will create it.
     *
     * @param peer the peer node to create a parent for
     * @return the new parent node we created or null if one is not found
     */
    private DefaultMutableTreeNode getOrCreateContainerNode(PeerNode peer) {
        // Returns null for non-containers. When no row exists yet, a new one is created but
        // inserted at the end of the root only if hasVisibleContent accepts it; otherwise the
        // detached row is returned, and insertOrphanNodes links it later once a child is placed
        // under it.
        if (peer.isContainer()) {
            DefaultMutableTreeNode containerNode = super.findNodeByUserObject(rootNode, peer);
            if (containerNode == null) {
                containerNode = new DefaultMutableTreeNode(peer);
                if (hasVisibleContent(containerNode)) {
                    insertNodeInto(containerNode, rootNode, rootNode.getChildCount());
                }
            }
            return containerNode;
        }
        return null;
    }

    /**
     * Expands the root, labels, groups and containers at every depth and leaves client rows as
     * they are. With expand false, mail containers are collapsed and their subtrees are skipped
     * entirely.
     */
    private void expandNodes(DefaultMutableTreeNode node, boolean expand) {
        if (node.getUserObject() instanceof PeerNode) {
            PeerNode peer = (PeerNode)node.getUserObject();
            if (peer.isEmailContainer() && !expand) {
                tree.collapsePath(new TreePath(node.getPath()));
                return;
            } else if (peer.isGroup() || peer.isContainer()) {
                tree.expandPath(new TreePath(node.getPath()));
            }
        } else if (node == rootNode || node.getUserObject() instanceof GroupLabel) {
            tree.expandPath(new TreePath(node.getPath()));
        }
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            expandNodes((DefaultMutableTreeNode)node.getChildAt(i), expand);
        }
    }

    /**
     * Peer rows are keyed by their PeerNode, which survives a rebuild. Labels are keyed by the
     * tree row itself, because a new GroupLabel object is created on every rebuild and could not
     * be found again by user object.
     */
    private void saveExpandedState(Hashtable table, DefaultMutableTreeNode node) {
        if (node.getUserObject() instanceof PeerNode) {
            PeerNode peerNode = (PeerNode)node.getUserObject();
            if (peerNode.isGroup() || peerNode.isContainer() || peerNode.isPeerClient()) {
                Boolean expanded = Boolean.valueOf(tree.isExpanded(new TreePath(node.getPath())));
                table.put(peerNode, expanded);
            }
        }
        if (node.getUserObject() instanceof GroupLabel) {
            Boolean expanded = Boolean.valueOf(tree.isExpanded(new TreePath(node.getPath())));
            table.put(node, expanded);
        }
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            saveExpandedState(table, (DefaultMutableTreeNode)node.getChildAt(i));
        }
    }

    /**
     * Returns a fresh table covering the whole current view, taken before the rebuild clears the
     * root.
     */
    private Hashtable captureExpandedState() {
        Hashtable openFolders = new Hashtable();
        saveExpandedState(openFolders, rootNode);
        return openFolders;
    }

    /**
     * Return the default expand state for the specified node
     *
     * @param node the node to consider
     * @return true to expand, false otherwise.
     */
    private boolean shouldExpandByDefault(DefaultMutableTreeNode node) {
        // Groups, containers and labels open by default; clients and ban rows stay closed.
        if (node.getUserObject() instanceof PeerNode) {
            PeerNode peerUserObject = (PeerNode)node.getUserObject();
            return peerUserObject.isGroup() || peerUserObject.isContainer();
        } else if (node.getUserObject() instanceof GroupLabel) {
            return true;
        }
        return false;
    }

    /**
     * Matches a rebuilt label to its saved predecessor by label id and by the parent's user
     * object, the persisting PeerNode. The old row still has its parent link because clearing the
     * root detaches only the root's direct children. Example: an expanded visitors label under
     * container C matches the new id 1 label under C. Returns null for a parentless node or when
     * nothing matches.
     */
    private Boolean findSavedExpansion(Hashtable table, DefaultMutableTreeNode node) {
        if (node.getParent() != null) {
            GroupLabel label = (GroupLabel)node.getUserObject();
            Object parent = ((DefaultMutableTreeNode)node.getParent()).getUserObject();
            Enumeration e = table.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                if (key instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode keyNode = (DefaultMutableTreeNode)key;
                    if (keyNode.getUserObject() instanceof GroupLabel) {
                        GroupLabel keyLabel = (GroupLabel)keyNode.getUserObject();
                        if (keyLabel.getId() == label.getId()) {
                            if (((DefaultMutableTreeNode)keyNode.getParent()).getUserObject() == parent) {
                                return (Boolean)table.get(key);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private void restoreExpandedState(Hashtable table, DefaultMutableTreeNode node) {
        // Labels never match here because their keys are tree rows, so they fall through to
        // findSavedExpansion.
        Boolean expanded = (Boolean)table.get(node.getUserObject());
        if (expanded == null) {
            if (node.getUserObject() instanceof GroupLabel) {
                expanded = findSavedExpansion(table, node);
            } else if (node.getUserObject() instanceof PeerNode) {
                PeerNode peerNode = (PeerNode)node.getUserObject();
                // A mail container with no saved state is neither expanded nor descended into, so
                // its subtree keeps the view's current state.
                if (peerNode.isEmailContainer()) {
                    return;
                }
            }
        }
        // Saved state wins, and nodes new since the capture fall back to the default rule.
        if (expanded == null ? shouldExpandByDefault(node) : expanded.booleanValue()) {
            tree.expandPath(new TreePath(node.getPath()));
        }
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            restoreExpandedState(table, (DefaultMutableTreeNode)node.getChildAt(i));
        }
    }

    /**
     * Walks the whole view from the root.
     */
    private void restoreAllExpanded(Hashtable table) {
        restoreExpandedState(table, rootNode);
    }

    /**
     * Build the contact tree, or rebuild it if it was built before.
     */
    @Override
    public synchronized void lockEstablished(Object obj) {

        // A null settings marks the first build; after that every call is a rebuild.
        boolean hadSettings = settings != null;
        Hashtable savedState = null;

        // Expansion is captured before clearing. savedNodes and collapseTimes refer to rows of the
        // old view, so they are dropped too.
        if (hadSettings) {
            // See which nodes are expanded.  We will restore any
            // open folders at the end.
            savedState = captureExpandedState();
            rootNode.removeAllChildren();
            savedNodes.clear();
            collapseTimes.clear();
        }

        // Grab the updated settings for this buddy list.
        settings = tree.getClient().getSession().getUserAccount().serverSettings;

        // The same container row is used for the friends, online and ban entries; it may still be
        // detached here when it has no content yet.
        DefaultMutableTreeNode containerNode = getOrCreateContainerNode(tree.getClient().getSession().getUserAccount().getPeerTree().getQnextNode());

        // Insert top level groups into the tree.  Each item we
        // add in succession will then be contained within the
        // last group if there is one.
        insertChildren(tree.getClient().getSession().getUserAccount().getPeerTree().getFriendsNode(), new DefaultMutableTreeNode[] { rootNode, containerNode }, false);
        insertChildren(tree.getClient().getSession().getUserAccount().getPeerTree().getOnlineNode(), new DefaultMutableTreeNode[] { rootNode, containerNode }, false);
        // Bans come after both passes, so the blocked label is added after the rows placed above.
        insertBans(new DefaultMutableTreeNode[] { rootNode, containerNode });

        // Append the contents of each container.
        PeerNode[] containerList = tree.getClient().getSession().getUserAccount().getPeerTree().getProtocolsNode().getChildren();
        // Each protocol container gets its own chain, so its children are placed under their own
        // container row.
        for (int i = 0; i < containerList.length; i++) {
            containerNode = getOrCreateContainerNode(containerList[i]);
            insertChildren(containerList[i], new DefaultMutableTreeNode[] { rootNode, containerNode }, false);
        }

        // An active filter also pulls in mail accounts, so filtering can find contacts there even
        // when they are normally hidden.
        if (isShowEmailAccounts() || (filter != null && filter.isFilterActive())) {
            containerList = tree.getClient().getSession().getUserAccount().getPeerTree().getEmailsNode().getChildren();
            for (int i = 0; i < containerList.length; i++) {
                containerNode = getOrCreateContainerNode(containerList[i]);
                insertChildren(containerList[i], new DefaultMutableTreeNode[] { rootNode, containerNode }, false);
            }
        }

        // On the first setup, listen to any changes later on.
        if (!hadSettings) {

            // Expand to show all groups and top level nodes.
            expandNodes(rootNode, false);

            // Attach ourselves to the model so we receive
            // any updates later on.
            tree.getTreeModel().addTreeModelListener(this);
            // Constructed only for its side effects; the reference is not kept.
            new TreeModelSync(tree, this);
        } else {
            // The root's children were cleared directly on the node, which notifies no listener,
            // so the view is given this model again to reload it; this happens only when this
            // model is the one on screen.
            if (tree.getModel() == this) {
                tree.setModel(null);
                tree.setModel(this);
            }

            // With an active filter everything is expanded so that matches are visible; otherwise
            // the captured state is reapplied.
            if (filter != null && filter.isFilterActive()) {
                expandNodes(rootNode, true);
            } else {
                restoreAllExpanded(savedState);
            }
        }
    }

    @Override
    public void refresh() {
        // Re-applies the default expansion, which collapses mail containers.
        expandNodes(rootNode, false);
    }

    /**
     * Sort rank of a label node; the visitors label sorts last.
     */
    private int getLabelSortRank(GroupLabel label) {
        // The visitors label (id 1) ranks 1 and any other id, such as the blocked label (id 2),
        // ranks 0, so visitors sort after the other labels.
        int rank = 0;
        if (label.getId() == 1) {
            rank = 1;
        }
        return rank;
    }

    /**
     * Return a numeric ordering that we use to sort nodes
     * into the correct relative buckets.  Email clients, and
     * offline items when sorting for online, sort after the rest.
     */
    private int getSortGroup(PeerNode peer) {
        // Buckets: 0 for ordinary peers, 2 for email clients whatever their state, and 3 for
        // offline peers when sorting for online. Example: online peer 0, email client 2, offline
        // peer 3 gives that order.
        int sortOrder = 0;
        if (peer.isEmailClient()) {
            sortOrder = 2;
        } else if (!peer.isOnline() && tree.getParameters().isSortForOnline()) {
            sortOrder = 3;
        }
        return sortOrder;
    }

    /**
     * Compare display node names
     *
     * @param name1 the first name
     * @param name2 the second name
     * @return true if name1 sorts before name2, false otherwise.
     */
    protected boolean compareNames(String name1, String name2) {
        // Sort type 0 sorts ascending by lower-cased name, and any other value sorts descending.
        // Equal names return false both ways.
        if (getSortType() == 0) {
            return name1.toLowerCase().compareTo(name2.toLowerCase()) < 0;
        } else {
            return name2.toLowerCase().compareTo(name1.toLowerCase()) < 0;
        }
    }

    @Override
    public boolean compareNodes(DefaultMutableTreeNode node1, DefaultMutableTreeNode node2) {
        // Returns true when node1 belongs before node2. PeerNode rows come before everything else,
        // so groups and clients sit above labels and ban rows in a container.
        if (node1.getUserObject() instanceof PeerNode && !(node2.getUserObject() instanceof PeerNode)) {
            return true;
        } else if (node2.getUserObject() instanceof PeerNode && !(node1.getUserObject() instanceof PeerNode)) {
            return false;
        } else if (node1.getUserObject() instanceof GroupLabel && node2.getUserObject() instanceof ExternalNode) {
            return true;
        } else if (node1.getUserObject() instanceof ExternalNode && node2.getUserObject() instanceof GroupLabel) {
            return false;
        } else if (node1.getUserObject() instanceof GroupLabel && node2.getUserObject() instanceof GroupLabel) {
            return getLabelSortRank((GroupLabel)node1.getUserObject()) < getLabelSortRank((GroupLabel)node2.getUserObject());
        } else if (node1.getUserObject() instanceof PeerNode && node2.getUserObject() instanceof PeerNode) {
            PeerNode o1 = (PeerNode)node1.getUserObject();
            PeerNode o2 = (PeerNode)node2.getUserObject();
            // Compare the display order from the server-side if
            // the child nodes are groups.
            if (o1.isGroup() && o2.isGroup()) {
                GroupOrder ordering = tree.getClient().getSession().getUserAccount().getGroupOrder();
                return ordering.getPosition(o1) < ordering.getPosition(o2);
            } else if (o1.isContainer() && o2.isContainer()) {
                ContainerOrder ordering = tree.getClient().getSession().getUserAccount().getContainerOrder();
                return ordering.getPosition(o1) < ordering.getPosition(o2);
            }

            // Different buckets decide the result directly, with the lower bucket first.
            long assoc1 = getSortGroup(o1);
            long assoc2 = getSortGroup(o2);
            if (assoc1 != assoc2) {
                return assoc1 < assoc2;
            }

            // Choose the more recent event (online or message).
            else if (o1.isOnline() && tree.getParameters().isSortForOnline()) {
                // With sort-for-online, the most recent event comes first, and a zero time ranks
                // after any nonzero time. Example: times 0 and 500 return false, so the second
                // peer leads; both zero falls back to names. Offline peers had their times zeroed
                // in insertPeerNode.
                long time1 = o1.getLastEventTime();
                long time2 = o2.getLastEventTime();
                if (time1 == 0) {
                    if (time2 > 0) {
                        return false;
                    } else {
                        return compareNames(node1.toString(), node2.toString());
                    }
                } else if (time2 == 0) {
                    return true;
                } else {
                    return time1 > time2;
                }
            }
            return compareNames(node1.toString(), node2.toString());
        }
        // Any remaining pairing, such as two external rows or two ban entries, is ordered by
        // display name.
        return compareNames(node1.toString(), node2.toString());
    }

    /**
     * When queueEvent returns true the event is not processed here. Otherwise the last element of
     * the event path is looked up in this view and refreshed; source rows without a match here are
     * ignored.
     */
    public synchronized void treeNodesChanged(TreeModelEvent event) {
        if (queueEvent(event, 0)) {
            return;
        }
        Object[] path = event.getPath();
        int left = path.length - 1;
        if (left >= 0) {
            if (path[left] instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)path[left];
                Object userObject = treeNode.getUserObject();

                // Locate the matching node in this view and
                // trigger a refresh of it.
                if (userObject instanceof PeerNodeClient || userObject instanceof ExternalPeerNode || userObject instanceof EmailClientNode) {
                    // Client rows are found anywhere below the root and refreshed in place.
                    PeerNode peer = (PeerNode)userObject;
                    DefaultMutableTreeNode newParent = findNodeByUserObject(rootNode, peer);
                    if (newParent != null) {
                        nodeChanged(newParent);
                    }
                } else if (userObject instanceof ProtocolContainer || userObject instanceof MailAccount) {
                    DefaultMutableTreeNode targetNode = findNodeByUserObject(rootNode, userObject);
                    if (targetNode != null) {
                        nodeChanged(targetNode);
                        // A container that no longer has content is removed together with its
                        // subtree.
                        if (!hasVisibleContent(targetNode)) {
                            removeNodeFromParent(targetNode);
                        }
                    } else if (((PeerNode)userObject).getParent() != null) {
                        getOrCreateContainerNode((PeerNode)userObject);
                    }
                } else if (userObject instanceof PeerNode) {
                    PeerNode node = (PeerNode)userObject;
                    // Among remaining PeerNodes only groups are refreshed here.
                    if (node.isGroup()) {
                        DefaultMutableTreeNode newParent = findNodeByUserObject(rootNode, userObject);
                        if (newParent != null) {
                            nodeChanged(newParent);
                        }
                    }
                } else if (userObject instanceof ExternalNode) {
                    ExternalNode external = (ExternalNode)userObject;
                    // External rows are found through their source parent's client row, then
                    // searched only under that client.
                    PeerNodeClient client = (PeerNodeClient)(((DefaultMutableTreeNode)treeNode.getParent()).getUserObject());
                    DefaultMutableTreeNode newParent = findNodeByUserObject(rootNode, client);
                    if (newParent != null) {
                        DefaultMutableTreeNode newNode = findNodeByUserObject(newParent, external);
                        if (newNode != null) {
                            nodeChanged(newNode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Nothing is processed beyond handing the event to queueEvent.
     */
    public synchronized void treeStructureChanged(TreeModelEvent event) {
        if (queueEvent(event, 1)) {
            return;
        }
    }

    public synchronized void treeNodesInserted(TreeModelEvent event) {
        Skin.validateThread();

        if (queueEvent(event, 2)) {
            return;
        }

        // A new node has been appended to the model.  Insert it
        // into the current view.
        Object[] children = event.getChildren();
        // Each inserted source row is mirrored into this view by type.
        for (int i = 0; i < children.length; i++) {
            DefaultMutableTreeNode mutableNode = (DefaultMutableTreeNode)children[i];
            Object userObject = mutableNode.getUserObject();
            if (userObject instanceof PeerNode) {
                PeerNode peer = (PeerNode)userObject;
                if (peer.isContainer()) {
                    // A new container appears only if hasVisibleContent accepts it.
                    getOrCreateContainerNode(peer);
                } else {
                    PeerNode container = peer.getContainer();
                    // When the container row is missing, a detached row is used, and
                    // insertOrphanNodes links it if a child gets placed.
                    DefaultMutableTreeNode containerNode = findNodeByUserObject(rootNode, container);
                    if (containerNode == null) {
                        containerNode = new DefaultMutableTreeNode(container);
                    }
                    DefaultMutableTreeNode[] nodeChain = new DefaultMutableTreeNode[] { rootNode, containerNode };
                    if (peer.isGroup()) {
                        // New groups are placed with expansion on.
                        DefaultMutableTreeNode newNode = insertPeerNode(new DefaultMutableTreeNode(peer), nodeChain, true);
                        // A group flagged for edit-on-insert is selected, scrolled into view and
                        // put into edit mode, but only in the main contact list.
                        if (peer.isEditOnInsert() && tree.getParameters().isMainContactList()) {
                            TreePath path = new TreePath(newNode.getPath());
                            tree.setSelectionPath(path);
                            tree.makeVisible(path);
                            tree.startEditingLater(path);
                        }
                    } else {
                        // Clients in a group get the group row added to the chain. A missing group
                        // becomes a detached row that insertOrphanNodes links, when the group is
                        // visible, as the client is placed.
                        if (peer.getParent() != null && peer.getParent().isGroup()) {
                            DefaultMutableTreeNode parentNode = findGroupNode(containerNode, peer.getParent().getName());
                            if (parentNode == null) {
                                parentNode = new DefaultMutableTreeNode(peer.getParent());
                            }
                            nodeChain = appendNode(nodeChain, parentNode);
                        }
                        // A peer removed by a resort returns with its old row and expansion flag,
                        // so its external rows and open state survive the resort. Groups and
                        // containers took other branches, so expand starts false here.
                        NodeEntry savedEntry = (NodeEntry)savedNodes.get(peer);
                        boolean expand = peer.isContainer() || peer.isGroup();
                        DefaultMutableTreeNode existingNode;
                        if (savedEntry != null) {
                            savedNodes.remove(peer);
                            existingNode = savedEntry.node;
                            expand = savedEntry.expanded;
                        } else {
                            existingNode = new DefaultMutableTreeNode(peer);
                        }
                        insertPeerNode(existingNode, nodeChain, expand);
                    }
                }
            } else if (userObject instanceof ExternalNode) {
                // External entries attach under their client's row, taken from the source parent,
                // and clients under the browsers node are skipped.
                ExternalNode external = (ExternalNode)userObject;
                DefaultMutableTreeNode clientNode = (DefaultMutableTreeNode)mutableNode.getParent();
                if (clientNode != null) {
                    PeerNodeClient client = (PeerNodeClient)clientNode.getUserObject();
                    PeerNode bookmarkGroup = tree.getClient().getSession().getUserAccount().getPeerTree().getBrowsersNode();
                    if (client.getParent() != bookmarkGroup) {
                        DefaultMutableTreeNode parent = findNodeByUserObject(rootNode, client);
                        if (parent != null) {
                            // Only an entry not already present is added.
                            if (findNodeByUserObject(parent, external) == null) {
                                insertNodeInto(new DefaultMutableTreeNode(external), parent, parent.getChildCount());

                                // If the first entry returns shortly after
                                // the expanded node lost its last entry,
                                // expand the node again.
                                if (parent.getChildCount() == 1) {

                                    // Re-expands when an entry returns within EXPAND_WINDOW_MS of
                                    // the expanded row losing its last entry. Example: removed at
                                    // 10000 ms, returning at 11500 ms gives 1500 < 2000, so the
                                    // row expands; at 12500 ms it does not. The record is removed
                                    // either way.
                                    boolean expand = false;
                                    Long collapseTime = (Long)collapseTimes.get(parent);
                                    if (collapseTime != null) {
                                        if (System.currentTimeMillis() - collapseTime.longValue() < EXPAND_WINDOW_MS) {
                                            expand = true;
                                        }
                                        collapseTimes.remove(parent);
                                    }
                                    if (expand) {
                                        tree.expandPath(new TreePath(parent.getPath()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * After queueEvent, removed source rows are mirrored by type; anything that is not a
     * DefaultMutableTreeNode is skipped.
     */
    public synchronized void treeNodesRemoved(TreeModelEvent event) {
        if (queueEvent(event, 3)) {
            return;
        }

        // A node has been removed from the model.  Remove it from
        // the current view.
        Object[] objArray = event.getChildren();
        for (int i = 0; i < objArray.length; i++) {
            if (!(objArray[i] instanceof DefaultMutableTreeNode)) {
                continue;
            }
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)objArray[i];
            Object userObject = node.getUserObject();

            if (userObject instanceof PeerNode) {
                PeerNode peer = (PeerNode)userObject;
                // Groups and containers lose their whole row, including every child below it.
                if (peer.isGroup() || peer.isContainer()) {
                    DefaultMutableTreeNode newNode = findNodeByUserObject(rootNode, userObject);
                    if (newNode != null) {
                        removeNodeFromParent(newNode);
                    }
                    continue;
                }
            }

            if (userObject instanceof PeerNodeClient || userObject instanceof ExternalPeerNode || userObject instanceof EmailClientNode) {
                PeerNode peer = (PeerNode)userObject;
                DefaultMutableTreeNode newNode = findNodeByUserObject(rootNode, peer);
                if (newNode != null) {
                    DefaultMutableTreeNode parent = (DefaultMutableTreeNode)newNode.getParent();
                    // During a resort the row and its expanded flag are stored in savedNodes,
                    // where treeNodesInserted picks them up when the peer comes back.
                    if (event instanceof GenericTreeModel.ResortTreeModelEvent) {
                        savedNodes.put(peer, new NodeEntry(newNode, tree.isExpanded(new TreePath(newNode.getPath()))));
                    }
                    removeNodeFromParent(newNode);

                    // If a client has no remaining children, remove
                    // the parent.  Here we consider the container
                    if (parent.getChildCount() == 0) {
                        if (parent.getUserObject() instanceof PeerNode) {
                            PeerNode parentNode = (PeerNode)parent.getUserObject();
                            if (parentNode.isGroup() && !isNodeVisible(parent)) {
                                removeNodeFromParent(parent);
                            } else if (parentNode.isContainer() && !hasVisibleContent(parent)) {
                                removeNodeFromParent(parent);
                            }
                        } else if (parent.getUserObject() instanceof GroupLabel) {
                            GroupLabel ob = (GroupLabel)parent.getUserObject();
                            if (ob.getId() == 1) {
                                removeNodeFromParent(parent);
                            }
                        }
                    }
                }
            } else if (userObject instanceof ExternalNode) {
                ExternalNode external = (ExternalNode)userObject;
                // External entries are located through their owner's row rather than the event's
                // parent.
                PeerNodeClient client = external.getOwner();
                DefaultMutableTreeNode parent = findNodeByUserObject(rootNode, client);
                if (parent != null) {
                    DefaultMutableTreeNode newNode = findNodeByUserObject(parent, external);
                    if (newNode != null) {
                        // When this is the expanded client's last entry, the time is recorded so
                        // that a quick return can re-expand the row in treeNodesInserted.
                        if (parent.getChildCount() == 1 && tree.isExpanded(new TreePath(parent.getPath()))) {
                            collapseTimes.put(parent, System.currentTimeMillis());
                        }
                        removeNodeFromParent(newNode);
                    }
                }
            }
        }
    }
}
