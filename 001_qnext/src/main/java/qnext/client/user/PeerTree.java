/*
 * Holds the client's contact tree: a fixed frame of group nodes under World_Network, a Swing tree
 * model that orders siblings through compareNodes, and a flat synchronized list of registered
 * PeerNodes used to look nodes up by uid, e-mail or identifier. Several nodes can share one uid,
 * so most updates fetch them all with findNodesByUid and change each one, while findNodeByUid
 * picks a single preferred node. Peer state, external zones and link threads arrive through the
 * set, sync, add and remove methods, which update nodes and post FriendEvent or ZoneEvent objects
 * to the connection's event queue. Unknown peers are placed under Anonymous or Limbo and dropped
 * when they go offline or lose their links.
 */
package qnext.client.user;

import com.zalrelix.skin.GenericTreeModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.events.FriendEvent;
import qnext.client.events.ZoneEvent;
import qnext.client.server.ClientContext;
import qnext.client.server.PeerThread;
import qnext.services.peernode.ClientSubscriber;

public class PeerTree implements GenericTreeModel.GenericTreeSort {
    private ZoneRegistry zoneRegistry = new ZoneRegistry();

    public final static int DEFAULT_TIMEOUT_MS = 60000;

    /**
     * Used by refreshNodes: a known, non-proxy node whose last-online time is at least 60000 ms
     * (60 s) old starts the online highlight when it is seen again while connected.
     */
    public final static int ONLINE_TIMEOUT_MS = 60000;

    private PeerNode worldNetworkNode = new PeerNode(this, "World_Network",
            -100, 3);
    private PeerNode qnextNode = new PeerNode(this, "Qnext",
            -110, 2);
    private PeerNode protocolsNode = new PeerNode(this, "Protocols", -107, 2);
    private PeerNode emailsNode = new PeerNode(this, "Emails", -111, 2);

    private PeerNode browsersNode = new PeerNode(this, "Browsers", -101,
            10);
    private PeerNode peersNode = new PeerNode(this, "Peers", -102,
            6);
    private PeerNode onlineNode = new PeerNode(this, "Online", -104,
            134);
    private PeerNode friendsNode = new PeerNode(this, "Friends", -106,
            6);
    private PeerNode proxiesNode = new PeerNode(this, "Proxies", -108,
        130);
    private PeerNode limboNode = new PeerNode(this, "Limbo", -109,
        130);
    private PeerNode anonymousNode = new PeerNode(this, "Anonymous", -105,
            6);

    /**
     * The model is rooted at the world node's Swing node, with this object as its sort, so every
     * sibling order comes from compareNodes.
     */
    private GenericTreeModel treeModel = new GenericTreeModel(worldNetworkNode
            .getNode(), this);

    /**
     * Flat registry of nodes for lookups. Readers loop over a toArray snapshot, so nodes added or
     * removed meanwhile do not disturb a running loop.
     */
    private List nodeList = Collections.synchronizedList(new ArrayList());
    private UserAccount clientManager = null;
    /**
     * Cached result of the "protocol.state.Offline" string lookup; stays null until a connection
     * can supply it.
     */
    private String offlineStateText = null;

    public PeerTree(UserAccount clientManager) {
        this.treeModel.setImmediateMode(false);
        this.clientManager = clientManager;

        // compareNodes puts static nodes ahead of all others. Limbo and Proxies are not marked
        // static here.
        this.worldNetworkNode.setStatic(true);
        this.browsersNode.setStatic(true);
        this.peersNode.setStatic(true);
        this.onlineNode.setStatic(true);
        this.anonymousNode.setStatic(true);
        this.friendsNode.setStatic(true);
        this.protocolsNode.setStatic(true);
        this.emailsNode.setStatic(true);
        this.qnextNode.setStatic(true);

        // Only the root is put into nodeList directly; the rest are linked through addChild, which
        // hands over to PeerNode.addChild. Resulting shape: Qnext > Peers > Anonymous, which holds
        // Limbo, Proxies and Friends, and Friends holds Online.
        this.nodeList.add(this.worldNetworkNode);
        this.addChild(worldNetworkNode, browsersNode);
        this.addChild(worldNetworkNode, protocolsNode);
        this.addChild(worldNetworkNode, emailsNode);
        this.addChild(worldNetworkNode, qnextNode);

        this.addChild(this.qnextNode, this.peersNode);
        this.addChild(peersNode, anonymousNode);
        this.addChild(anonymousNode, this.limboNode);
        this.addChild(anonymousNode, this.proxiesNode);

        this.addChild(anonymousNode, friendsNode);
        this.addChild(friendsNode, onlineNode);
    }

    protected ZoneRegistry getZoneRegistry() {
        return this.zoneRegistry;
    }

    public Object[] getNodesArray() {
        return this.nodeList.toArray();
    }

    protected boolean addNode(PeerNode peernode) {
        return this.nodeList.add(peernode);
    }

    protected boolean removeNode(PeerNode peernode) {
        return this.nodeList.remove(peernode);
    }

    public ClientContext getServerConnection() {
        if (this.clientManager != null)
            return this.clientManager.getClientContext();
        return null;
    }

    public String getOfflineStateText() {
        // While no text is cached, the lookup is retried on each call, so "" is returned until a
        // connection exists and then the real text is kept.
        if (this.offlineStateText == null) {
            ClientContext manager = getServerConnection();
            if (manager != null)
                this.offlineStateText = manager.stringTable.findStringTableEntry(
                    "protocol.state.Offline");
        }
        return (this.offlineStateText == null ? "" : this.offlineStateText);
    }

    /**
     * With an existing node for the uid, this returns a copy carrying the new attributes, and
     * knownPeer is not applied on that path. The returned node is not attached to any parent here.
     */
    public PeerNode createPeerNode(String name, int uid, int attr, boolean knownPeer) {
        PeerNode existing = findNodeByUid(uid);
        PeerNode node;
        if (existing != null) {
            node = existing.copy();
            node.setAttributes(attr);
        } else {
            // E-mail uids get an EmailClientNode, built without the uid argument; every other uid
            // gets a PeerNodeClient.
            if (EmailClientNode.isEmailUid(uid))
                node = new EmailClientNode(this, name, attr);
            else
                node = new PeerNodeClient(this, name, uid, attr);
            node.setKnownPeer(knownPeer);
        }
        return node;
    }

    /**
     * A uid counts as known when any of its nodes passes isAncestor against the Friends node;
     * every node of that uid then gets the same flag. With one node in Limbo and one in a friend
     * group, both become known and true is returned.
     */
    public boolean updateKnownPeers(int uid) {
        boolean flag = false;
        ArrayList arraylist = findNodesByUid(uid);
        for (int i = 0; i < arraylist.size(); i++) {
            if (((PeerNode)arraylist.get(i)).isAncestor(getFriendsNode())) {
                flag = true;
                break;
            }
        }

        for (int j = 0; j < arraylist.size(); j++)
            ((PeerNode)arraylist.get(j)).setKnownPeer(flag);

        return flag;
    }

    /**
     * Matches the e-mail exactly (case-sensitive), unlike findEmailClient, which ignores case; 0
     * means no match.
     */
    public int getUidByEmail(String email) {
        Object obj[] = this.nodeList.toArray();
        for (int i = 0; i < obj.length; i++) {
            PeerNode peernode = (PeerNode)obj[i];
            if (peernode.isEmailClient() && ((EmailClientNode) peernode).getEmail().equals(email))
                return peernode.getUID();
        }
        return 0;
    }

    /**
     * Passes false as findGroup's second argument, as findFriendGroup does; only
     * findFriendGroupOrCreate forwards the caller's flag there.
     */
    public PeerNode findGroupIgnoringCase(PeerNode peernode, String name) {
        return peernode.findGroup(name, false);
    }

    public PeerNode findFriendGroup(String name) {
        return this.getFriendsNode().findGroup(name, false);
    }

    public PeerNode findFriendGroupOrCreate(String name, boolean flag) {
        return this.getFriendsNode().findGroup(name, flag);
    }

    public EmailClientNode findEmailClient(String email) {
        Object[] obj = this.nodeList.toArray();
        for (int i = 0; i < obj.length; i ++)
            if (((PeerNode) obj[i]).isEmailClient()) {
                EmailClientNode emailclientnode = (EmailClientNode) obj[i];
                if (emailclientnode.getEmail().equalsIgnoreCase(email))
                    return emailclientnode;
            }
        return null;
    }

    // Prefers a node that was not added as a proxy; falls back to the last proxy match.
    public PeerNode findNodeByUid(int uid) {
        Object[] obj = this.nodeList.toArray();
        // Example: for uid 5, nodes [proxy P1, proxy P2] give P2, and [proxy P1, plain N] give N.
        PeerNode proxyNode = null;
        for (int i = 0; i < obj.length; i++) {
            PeerNode peernode = (PeerNode)obj[i];
            if (peernode.getUID() == uid) {
                if (!peernode.isAddedAsProxy())
                    return peernode;
                else
                    proxyNode = peernode;
            }
        }
        return proxyNode;
    }

    /**
     * The node of the uid that holds its shares: of a friend first seen as a visitor, the node
     * added as a friend (the visitor's nodes take no shares); null when no node of it takes any.
     */
    public PeerNode findSharingNode(int uid) {
        ArrayList nodes = findNodesByUid(uid);
        for (int i = 0; i < nodes.size(); i++)
            if (((PeerNode) nodes.get(i)).allowsExternalPeerZones() && !((PeerNode) nodes.get(i)).isAddedAsProxy())
                return (PeerNode) nodes.get(i);
        return null;
    }

    /**
     * Only direct children of the Friends node that are groups are returned; deeper groups are not
     * searched.
     */
    public ArrayList getFriendGroups() {
        PeerNode[] children = getFriendsNode().getChildren();
        ArrayList arraylist = new ArrayList();
        for (int i = 0; i < children.length; i++)
            if (children[i].isGroup())
                arraylist.add(children[i]);
        return arraylist;
    }

    /**
     * Results follow nodeList order. getZonesForUid, getNodeInfo and updateExternalZone read
     * element 0, so which node is listed first matters to them.
     */
    public ArrayList findNodesByUid(int uid) {
        ArrayList arraylist = new ArrayList();
        Object[] obj = nodeList.toArray();
        for (int i = 0; i < obj.length; i++) {
            PeerNode peernode = (PeerNode)obj[i];
            if (peernode.getUID() == uid)
                arraylist.add(peernode);
        }
        return arraylist;
    }

    /**
     * With flag false, only ExternalPeerNodes match, by their subscriber id and that subscriber's
     * client id. With flag true, only groups under an external-protocol container match, by group
     * name equal to subId and the container's subscriber id equal to clientId.
     */
    public PeerNode findNodeByIdentifier(String clientId, String subId, boolean flag) {
        Object[] obj = this.nodeList.toArray();
        for (int i = 0; i < obj.length; i ++) {
            PeerNode peernode = (PeerNode)obj[i];
            if (!flag && (peernode instanceof ExternalPeerNode)) {
                ExternalPeerNode externalpeernode = (ExternalPeerNode) peernode;
                if (externalpeernode.getSubscriber().getIdentifier().equals(subId) && 
                    externalpeernode.getSubscriber().getClient().getIdentifier().equals(clientId))
                    return peernode;
            } else if (flag && peernode.isGroup() && peernode.getContainer().isExternalProtocol() && 
                       subId.equals(peernode.getName())) {
                ClientSubscriber clientsubscriber = (ClientSubscriber) ((ProtocolContainer) peernode.getContainer()).getSubscriber();
                if (clientsubscriber.getIdentifier().equals(clientId))
                    return peernode;
            }
        }
        return null;
    }

    /**
     * unknownPeers admits unknown peers; peerClients, emailClients, proxies, externalClients and
     * groups admit the nodes they name, and others any remaining node. A node is kept if any test
     * applies. For example, getExternalPeerNodes passes only unknownPeers and peerClients, which
     * yields known and unknown peer clients, one per uid.
     */
    public ArrayList getVisibleNodes(boolean unknownPeers, boolean peerClients, boolean emailClients, boolean proxies, boolean externalClients, boolean groups, boolean others) {
        // Maps each uid to the non-group node that claimed it, so later nodes with that uid are
        // skipped; groups never enter it and are all checked.
        Hashtable hashtable = new Hashtable();
        ArrayList arraylist = new ArrayList();
        Object[] obj = this.nodeList.toArray();
        for (int i = 0; i < obj.length; i++) {
            PeerNode peernode = (PeerNode)obj[i];
            Integer uid = peernode.getUID();
            // non-group nodes are listed only once per uid
            if (!peernode.isGroup()) {
                if (hashtable.containsKey(uid))
                    continue;
                // The uid is claimed, by its node that holds the shares if one does, else by this
                // first node, before the filters below. If that node is then skipped, the other
                // nodes with the same uid stay excluded.
                PeerNode sharing = findSharingNode(uid);
                if (sharing != null)
                    peernode = sharing;
                hashtable.put(uid, peernode);
            }
            // A proxy node is dropped outright when proxies is false, even if others is true.
            if (peernode.isAddedAsProxy() && !proxies)
                continue;
            // Without unknownPeers, unknown nodes are dropped unless they were added as a proxy; groups
            // are tested the same way.
            if (!unknownPeers && !peernode.isKnownPeer() && !peernode.isAddedAsProxy())
                continue;

            // All branches only set keep to true, so a node is kept when at least one flag admits
            // it. With others true, every node that passed the two filters above is kept.
            boolean keep = false;
            if (proxies && peernode.isAddedAsProxy())
                keep = true;
            else if (unknownPeers && peernode.isPeerClient() && !peernode.isKnownPeer())
                keep = true;
            else if (unknownPeers && externalClients && peernode.isExternalClient() && !peernode.isKnownPeer())
                keep = true;
            else if (externalClients && peernode.isExternalClient())
                keep = true;
            else if (emailClients && peernode.isEmailClient())
                keep = true;
            else if (groups && peernode.isGroup())
                keep = true;
            else if (peerClients && peernode.isPeerClient())
                keep = true;
            else if (others)
                keep = true;

            if (keep)
                arraylist.add(peernode);
        }
        return arraylist;
    }

    public int getNodeCount() {
        return this.nodeList.size();
    }

    public GenericTreeModel getTreeModel() {
        return this.treeModel;
    }

    public PeerNode getWorldNetworkNode() {
        return this.worldNetworkNode;
    }

    public PeerNode getProtocolsNode() {
        return this.protocolsNode;
    }

    public PeerNode getEmailsNode() {
        return this.emailsNode;
    }

    public PeerNode getQnextNode() {
        return this.qnextNode;
    }

    public PeerNode getProxiesNode() {
        return this.proxiesNode;
    }

    public PeerNode getLimboNode() {
        return this.limboNode;
    }

    public PeerNode getPeersNode() {
        return this.peersNode;
    }

    public PeerNode getOnlineNode() {
        return this.onlineNode;
    }

    public PeerNode getAnonymousNode() {
        return this.anonymousNode;
    }

    public PeerNode getFriendsNode() {
        return this.friendsNode;
    }

    public PeerNode getBrowsersNode() {
        return this.browsersNode;
    }

    public void setPeerState(int uid, int state, String s) {
        // The incoming state is first passed through UserAccount.mapPeerState, and the mapped
        // value is what the nodes store.
        state = UserAccount.mapPeerState(state);
        ArrayList arraylist = findNodesByUid(uid);
        for (int i = 0; i < arraylist.size(); i++) {
            PeerNode peernode = (PeerNode)arraylist.get(i);
            if (peernode.isPeerClient()) {
                ((PeerNodeClient) peernode).setState(state, s);
                // The model is told about each changed node one at a time.
                this.getTreeModel().nodeChanged(peernode.getNode());
            }
        }

        ClientContext manager = this.getServerConnection();
        // The FriendEvent is posted once per call, even when no peer-client node of the uid was
        // found.
        manager.eventQueue.postEvent(new FriendEvent(uid, 7));
    }

    /**
     * Depth-first over the whole subtree: children are updated before the node itself, each with
     * the same zone index and flag.
     */
    public void setZoneVisibility(PeerNode peernode, int i, boolean flag) {
        PeerNode peernodes[] = peernode.getChildren();
        for (int j = 0; j < peernodes.length; j++)
            setZoneVisibility(peernodes[j], i, flag);

        peernode.zones.setVisible(i, flag);
    }

    /**
     * Whether the zone is new is decided only from the first node in the list, and only when that
     * node is a peer client; otherwise exists stays false and the ZoneEvent is posted. The zone is
     * still added to every peer-client node. Example: A already lists zone 7, so no event follows,
     * yet A gets a second entry for zone 7.
     */
    public void updateExternalZone(int uid, ExternalZone externalzone) {
        boolean exists = false;
        ArrayList arraylist = findNodesByUid(uid);
        for (int i = 0; i < arraylist.size(); i++) {
            PeerNode peernode = (PeerNode)arraylist.get(i);
            if (peernode.isPeerClient()) {
                if (i == 0)
                    exists = ((PeerNodeClient) peernode).externZoneList.findZoneById(externalzone.getId()) != null;
                ((PeerNodeClient) peernode).externZoneList.addZone(externalzone);
            }
        }

        if (!exists) {
            ClientContext manager = this.getServerConnection();
            manager.eventQueue.postEvent(new ZoneEvent(uid, externalzone.getId(), 0));
        }
    }

    public void syncExternalZones(int uid, PeerThread peerthread) {
        // The unique zones are captured before any removal; without this snapshot the zones that
        // vanish could not be reported afterwards.
        ArrayList snapshot = this.getZonesForUid(uid);
        ArrayList nodes = findNodesByUid(uid);
        PeerNodeClient peernodeclient = null;
        for (int i = 0; i < nodes.size(); i++) {
            PeerNode peernode = (PeerNode)nodes.get(i);
            if (peernode.isPeerClient()) {
                peernodeclient = (PeerNodeClient) peernode;
                peernodeclient.externZoneList.removeZonesOfThread(peerthread);
            }
        }

        // peernodeclient is the last peer-client node in the list, so presence after the removal
        // is checked against that node alone.
        if (snapshot != null && peernodeclient != null) {
            for (int j = 0; j < snapshot.size(); j++) {
                ExternalZone externalzone = (ExternalZone)snapshot.get(j);
                // Example: zone 3 came over thread T and zone 4 over thread U; syncing for T
                // removes 3, so a ZoneEvent with 1 is posted for zone 3 only.
                if (peernodeclient.externZoneList.findZoneById(externalzone.getId()) == null) {
                    ClientContext manager = this.getServerConnection();
                    manager.eventQueue.postEvent(new ZoneEvent(uid, externalzone.getId(), 1));
                }
            }

        }
    }

    /**
     * Gathers the external nodes of each visible peer client, known or not, one node per uid; a
     * client with a null node array adds nothing.
     */
    public ArrayList getExternalPeerNodes() {
        ArrayList peerClients = this.getVisibleNodes(true, true, false, false, false, false, false);
        ArrayList externalNodes = new ArrayList();
        for (int i = 0; i < peerClients.size(); i++)
            if (peerClients.get(i) instanceof PeerNodeClient) {
                ExternalNode peerExternalNodes[] = ((PeerNodeClient)peerClients.get(i)).getPeerExternalNodeList().getNodes();
                if (peerExternalNodes != null)
                    externalNodes.addAll(Arrays.asList(peerExternalNodes));
            }

        return externalNodes;
    }

    /**
     * Only the first node of the uid is asked. null comes back when there is no node, when that
     * node is not a peer client, or when it disallows external zones.
     */
    public ArrayList getZonesForUid(int uid) {
        ArrayList arraylist = findNodesByUid(uid);
        if (arraylist.size() > 0) {
            PeerNode peernode = (PeerNode)arraylist.get(0);
            if (peernode.isPeerClient())
                return ((PeerNodeClient) peernode).externZoneList.getUniqueZones();
        }

        return null;
    }

    public final void updateNodeTimes() {
        // One timestamp taken up front is given to every node, so all of them get the same
        // last-online value.
        long ms = System.currentTimeMillis();
        Object[] obj = this.nodeList.toArray();
        for (int i = 0; i < obj.length; i ++)
            ((PeerNode)obj[i]).setLastOnline(ms);
    }

    /**
     * flag true means the peer was seen: known, non-proxy nodes unseen for at least
     * ONLINE_TIMEOUT_MS start the online highlight while connected. flag false puts peer clients
     * back to location 0. Either way each node's last-online time is set to now.
     */
    public final void refreshNodes(int uid, boolean flag) {
        ArrayList arraylist = findNodesByUid(uid);
        long ms = System.currentTimeMillis();
        for (int i = 0; i < arraylist.size(); i ++) {
            PeerNode peernode = (PeerNode)arraylist.get(i);
            if (flag) {
                if (!peernode.isAddedAsProxy() && peernode.isKnownPeer())
                    if (ms - peernode.getLastOnline() >= ONLINE_TIMEOUT_MS &&
                        this.clientManager.isConnected())
                        peernode.startOnlineHilite();
            } else if (peernode.isPeerClient()) {
                ((PeerNodeClient) peernode).setLocation(0);
            }
            peernode.setLastOnline(ms);
        }
    }

    /**
     * An unknown uid gets a new unknown PeerNodeClient under Anonymous, marked online, and true is
     * returned. A known peer client returns markOnline's result, and any other kind of node is
     * left as it is and returns true.
     */
    public boolean addOrUpdatePeer(int uid, String name, int location) {
        PeerNode peernode = findNodeByUid(uid);
        if (peernode == null) {
            PeerNodeClient newClient = new PeerNodeClient(this, name, uid, 16);
            newClient.setKnownPeer(false);
            this.addChild(this.getAnonymousNode(), newClient);
            newClient.markOnline(location);
        } else if (peernode.isPeerClient()) {
            PeerNodeClient peernodeclient = (PeerNodeClient)peernode;
            return peernodeclient.markOnline(location);
        }
        return true;
    }

    public void removeDisconnectedPeer(int i) {
        // Only the preferred node of the uid is handled; it is removed, with its threads closed,
        // once it is neither online nor known after markWebOffline.
        PeerNode peernode = findNodeByUid(i);
        if (peernode != null && peernode.isPeerClient()) {
            PeerNodeClient peernodeclient = (PeerNodeClient)peernode;
            peernodeclient.markWebOffline();
            if (!peernodeclient.isOnline() && !peernodeclient.isKnownPeer())
                this.removeChild(peernode.getParent(), peernode);
        }
    }

    /**
     * With no node for the uid, a placeholder is parked under Limbo. Its uid comes from peerthread
     * rather than the uid argument; it takes the name the link's hello gave, else the "unknown" text.
     */
    public void addThread(int uid, PeerThread peerthread) {
        // Every node already registered for the uid is told about the new link.
        ArrayList arraylist = findNodesByUid(uid);
        for (int i = 0; i < arraylist.size(); i++)
            ((PeerNode)arraylist.get(i)).threads.onThreadAdded(peerthread);
        // unknown peers are parked in the limbo group
        if (arraylist.size() == 0) {
            // the link's hello names the peer; a link without a name keeps the "unknown" text
            String name = peerthread.getPeerName();
            PeerNodeClient node = new PeerNodeClient(this, name != null && name.length() > 0 ? name : getServerConnection().stringTable.findStringTableEntry("node.unknown"), peerthread.getPeerUid(), 0);
            node.setKnownPeer(false);
            this.addChild(this.getLimboNode(), node);
            node.threads.onThreadAdded(peerthread);
        }
    }

    public void removeThread(int uid, PeerThread peerthread) {
        ArrayList arraylist = findNodesByUid(uid);
        for (int i = 0; i < arraylist.size(); i++)
            ((PeerNode)arraylist.get(i)).threads.onThreadRemoved(peerthread);

        // After every node has been told, only the preferred node is pruned, and only if it is
        // unknown and not a proxy: at once when the thread is closed, otherwise when it has no
        // threads left. Removal closes the node's threads.
        PeerNode peernode = findNodeByUid(uid);
        if (peernode != null && !peernode.isKnownPeer() && !peernode.isAddedAsProxy()) {
            if (peerthread.isClosed()) {
                this.removeChild(peernode.getParent(), peernode);
            } else if (!peernode.threads.hasThreads()) {
                this.removeChild(peernode.getParent(), peernode);
            }
        }
    }

    /**
     * Returns the thread objects of the first node registered for the uid, or null when the uid
     * has none.
     */
    public Object[] getNodeInfo(int uid) {
        ArrayList arraylist = findNodesByUid(uid);
        if (arraylist.size() > 0)
            return ((PeerNode)arraylist.get(0)).getThreadObjects();
        return null;
    }

    /**
     * Returns true when first sorts before second. ExternalNodes sort by text alone. PeerNodes go
     * in tiers: static nodes, then uid -103, then online nodes, then the rest, sorted by text
     * within a tier. Example: an offline "Ann" follows an online "Zed". second is cast to PeerNode
     * as well, so both must hold the same kind of user object.
     */
    public boolean compareNodes(DefaultMutableTreeNode first, DefaultMutableTreeNode second) {
        if (first.getUserObject() instanceof ExternalNode)
            return first.toString().compareTo(second.toString()) < 0;

        if (first.getUserObject() instanceof PeerNode) {
            PeerNode firstPeer = (PeerNode) first.getUserObject();
            PeerNode secondPeer = (PeerNode) second.getUserObject();

            if (firstPeer.getStatic()) {
                if (!secondPeer.getStatic())
                    return true;
                else
                    return first.toString().compareTo(second.toString()) < 0;
            }

            if (secondPeer.getStatic())
                return false;

            if (firstPeer.getUID() == -103) {
                if (secondPeer.getUID() != -103)
                    return true;
                else
                    return first.toString().compareTo(second.toString()) < 0;
            }

            if (firstPeer.isOnline()) {
                if (!secondPeer.isOnline())
                    return true;
                else
                    return first.toString().compareTo(second.toString()) < 0;
            }

            if (secondPeer.isOnline())
                return false;

            if (secondPeer.getUID() == -103)
                return false;

            return first.toString().compareTo(second.toString()) < 0;
        }

        throw new IllegalArgumentException("Unknown Class Type: " +
                first.getClass());
    }

    public void removeChildByUid(int uid) {
        // Only the Limbo node is searched, and the child is removed without closing its threads.
        PeerNode peernode = this.getLimboNode().findChild(uid);
        if (peernode != null)
            this.getLimboNode().removeChild(peernode, false);
    }

    public boolean addChild(PeerNode parent, PeerNode child) {
        return parent.addChild(child);
    }

    public boolean addChildAndUpdate(PeerNode parent, PeerNode child, boolean refreshThreads) {
        // The existing node is looked up before the add. Its threads are refreshed only when the
        // add succeeded, refreshThreads is set, and that node is a peer client.
        PeerNode existing = this.findNodeByUid(child.getUID());
        boolean added = this.addChild(parent, child);
        if (existing != null && refreshThreads && existing.isPeerClient() && added)
            existing.threads.updateThreads(true, true, true);
        return added;
    }

    /**
     * A null parent gives false; this form closes the child's threads.
     */
    public boolean removeChild(PeerNode parent, PeerNode child) {
        return (parent != null && parent.removeChild(child, true));
    }

    public boolean removeChild(PeerNode parent, PeerNode child, boolean closeThreads) {
        return (parent != null && parent.removeChild(child, closeThreads));
    }

    // The same parts under the names other parts of the client call them by

    public PeerNode findNode(int uid) {
        return findNodeByUid(uid);
    }

    public PeerNode getNode(int uid) {
        return findNodeByUid(uid);
    }

    public PeerNode getNodeById(int uid) {
        return findNodeByUid(uid);
    }

    public PeerTree getNodes() {
        return this;
    }

    /** The zones the contact of that uid shares with this user (getZonesForUid) */
    public ArrayList getShareFrom(int uid) {
        return getZonesForUid(uid);
    }

    /** The links to the contact of that uid (getNodeInfo) */
    public Object[] getConnections(int uid) {
        return getNodeInfo(uid);
    }

    /** The proxy of that uid: its node under the proxies node, or null */
    public PeerNode findProxy(int uid) {
        return getProxiesNode().findChild(uid);
    }

    public ArrayList listNodes(boolean unknownPeers, boolean peerClients, boolean emailClients, boolean proxies, boolean externalClients, boolean groups, boolean others) {
        return getVisibleNodes(unknownPeers, peerClients, emailClients, proxies, externalClients, groups, others);
    }

    public boolean removeNode(PeerNode parent, PeerNode child) {
        return removeChild(parent, child);
    }

    public boolean removeNode(PeerNode parent, PeerNode child, boolean flag) {
        return removeChild(parent, child, flag);
    }

    /**
     * The contacts (peer clients, known or not, one node per uid) whose client is reached the way
     * the type names: PeerNode.LOCATION_STANDARD, _WEB, _MOBILE or _MULTI.
     */
    public ArrayList getNodesOfType(int type) {
        ArrayList nodes = getVisibleNodes(true, true, false, false, false, false, false);
        ArrayList result = new ArrayList();
        for (int i = 0; i < nodes.size(); i++) {
            PeerNode node = (PeerNode) nodes.get(i);
            if (node.getInfo().getLocation() == type)
                result.add(node);
        }
        return result;
    }

    /** The zones of the account the tree belongs to */
    public AccountZoneList getZones() {
        return clientManager.getZones();
    }

    public PeerNode getRootNode() {
        return getWorldNetworkNode();
    }

    /** Where the e-mail accounts go (ContactSyncThread), the node the contact list reads them from */
    public PeerNode getRoot() {
        return getEmailsNode();
    }

    public PeerNode getGroupRoot() {
        return getFriendsNode();
    }

    public PeerNode findGroup(PeerNode peernode, String name) {
        return findGroupIgnoringCase(peernode, name);
    }

    public PeerNode createNode(String name, int uid, int attr, boolean flag) {
        return createPeerNode(name, uid, attr, flag);
    }

    public boolean addNode(PeerNode parent, PeerNode child) {
        return addChild(parent, child);
    }

    public boolean addPeer(int uid, String name, int location) {
        return addOrUpdatePeer(uid, name, location);
    }

    public void updateState(int uid, int state, String message) {
        setPeerState(uid, state, message);
    }

    public void removeOnlineClient(int uid) {
        removeDisconnectedPeer(uid);
    }

    public ArrayList getClients(boolean unknownPeers, boolean peerClients, boolean emailClients, boolean proxies, boolean externalClients, boolean groups, boolean others) {
        return getVisibleNodes(unknownPeers, peerClients, emailClients, proxies, externalClients, groups, others);
    }
}
