/*
 * Works out which peer nodes a share goes to, and lets the user edit that list. collectNodes
 * builds a base list: the visible tree nodes whose zones hold the share's cipher, the friends node
 * if its zones hold it, and the entries from the external maps. getNodes sorts that base list with
 * AudienceSort. include and exclude only append actions, and getSendNodes replays every action in
 * order over a freshly collected base. The action list is only ever appended to, so each call
 * replays all edits made since construction.
 */
package qnext.client.explorer.shares;

import java.util.ArrayList;
import java.util.Arrays;

import qnext.client.server.ClientContext;
import qnext.client.user.EmailClientNode;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerTree;
import qnext.client.user.Zone;

public class Audience
{
    // Class Members
    //

    private ClientContext client;
    /**
     * May be null, in which case collectNodes returns an empty list and the audience consists only
     * of included nodes.
     */
    private Zone share;
    private AudienceSort sorter;
    /**
     * Holds AudienceAction objects in call order; order matters because a later add or remove
     * overrides an earlier one for the same node.
     */
    private ArrayList actions = new ArrayList();
    /**
     * Placeholder that getSendNodes returns, alone, when no node is left, so the list never shows
     * as blank.
     */
    private AudienceHelp help;

    // Class Constructor
    //

    protected Audience(ClientContext client, Zone share, AudienceHelp help)
    {
        this.client = client;
        this.share = share;
        this.help = help;
        sorter = new AudienceSort(client);
    }

    // Class Methods
    //

    protected PeerNode resolveNode(PeerNode n)
    {
        // The anonymous node (UID -105) is represented by the friends node.
        //
        if(n.getUID() == -105)
            n = client.getAccountManager().getAccount().getPeerTree().getFriendsNode();
        return n;
    }
    
    /**
     * Returns a new unsorted list on each call, so callers may mutate it; applyActions does
     * exactly that.
     */
    private ArrayList collectNodes()
    {
        ArrayList nodes = client.getAccountManager().getAccount().getPeerTree().getVisibleNodes(false,
                                                                                          true,
                                                                                          true,
                                                                                          false,
                                                                                          true,
                                                                                          true,
                                                                                          true);
        ArrayList ret = new ArrayList();
        // The local user is skipped below so a share never lists its own owner.
        int uid = client.getLocalUid();
        
        if(share != null) {
            // Loop through each visible node to see if that node can
            // receive the specified share.
            //
            int cipher = share.getCipher();
            for(int i = 0; i < nodes.size(); i++) {
                // Resolving before the contains check folds UID -105 into the friends node, so
                // both collapse to a single entry.
                PeerNode n = resolveNode((PeerNode) nodes.get(i));
                if(n.getUID() == uid) continue;
                if(ret.contains(n) == false && n.zones.contains(cipher))
                    ret.add(n);
            }
            // The friends node (-106, all contacts) is no known peer, so getVisibleNodes leaves it out.
            PeerNode friends = client.getAccountManager().getAccount().getPeerTree().getFriendsNode();
            // Guarded by contains because resolveNode may already have added the friends node
            // through a -105 entry.
            if(ret.contains(friends) == false && friends.zones.contains(cipher))
                ret.add(friends);
            //
            // Non-visible clients may be included in share.
            //
            Object[] extmaps = client.getAccountManager().getAccount().getExternalMaps().find(cipher);
            for(int i = 0; i < extmaps.length; i++) {
                ExternalMap map = (ExternalMap) extmaps[i];
                PeerNode pn;
                // Custom email entries become a new EmailClientNode per call, with the subscriber
                // as both name and address; being new instances, they match earlier copies only by
                // address or name, as in applyRemove and findMatch.
                if(map.getClient().equals("Email:Custom")) {
                    pn = new EmailClientNode(client.getAccountManager().getAccount().getPeerTree(),
                                               map.getSubscriber(),
                                               4);
                    ((EmailClientNode) pn).setAddress(map.getSubscriber());
                }
                else
                    pn = client.getAccountManager().getAccount().getPeerTree().findNodeByIdentifier(map.getClient(),
                                                                                          map.getSubscriber(),
                                                                                          map.isGroup());
                // External entries that the tree cannot resolve are dropped; found ones are
                // appended without the duplicate or self checks used above.
                if(pn != null)
                    ret.add(pn);
            }
        }
        return ret;
    }

    /**
     * Copies into a typed array and sorts it by AudienceSort rank, with ties broken by name.
     */
    private PeerNode[] sortNodes(ArrayList nodes)
    {
        PeerNode[] ret = new PeerNode[nodes.size()];
        nodes.toArray(ret);
        Arrays.sort(ret, sorter);
        return ret;
    }

    /**
     * Adds the peer tree's own instance of the node; a null target (nothing in the tree matched)
     * or a node already in the list is ignored.
     */
    private void applyAdd(ArrayList nodes, AudienceAction action)
    {
        PeerNode node = resolveTarget(action.getNode());
        if(node != null && nodes.contains(node) == false)
            nodes.add(node);
    }

    private void applyRemove(ArrayList nodes, AudienceAction action)
    {
        // Handle special-case removal of email client.
        //
        PeerNode toremove = action.getNode();

        if(toremove.isEmailClient() && toremove.getParent() == null) {
            EmailClientNode etoremove = (EmailClientNode) toremove;
            for(int i = 0; i < nodes.size(); i++) {
                PeerNode node = (PeerNode) nodes.get(i);
                if(node.isEmailClient() && node.getParent() == null
                   && ((EmailClientNode) node).getAddress().equalsIgnoreCase(etoremove.getAddress())) {
                    toremove = node;
                    break;
                }
            }
        }

        // Remove the node.
        //
        nodes.remove(toremove);
    }

    /**
     * Example: include(X) then exclude(X) leaves X out; exclude(X) then include(X) puts it back.
     * Actions with other codes are skipped.
     */
    private void applyActions(ArrayList nodes)
    {
        for(int i = 0; i < actions.size(); i++) {
            AudienceAction action = (AudienceAction) actions.get(i);
            // Action 1 adds a node, action 0 removes one.
            //
            switch(action.getAction()) {
            case 1:
                applyAdd(nodes, action);
                break;
            case 0:
                applyRemove(nodes, action);
                break;
            }
        }
    }

    /**
     * Maps an action's node, which may come from a drag or a menu, to the matching node in the
     * current peer tree, or null if none is found.
     */
    private PeerNode resolveTarget(PeerNode node)
    {
        // Child nodes can be used "as is" to represent the peer. Container
        // nodes can also be used as is if the node is an email client
        // node.
        //
        if(node.getContainer() != null)
            return node;
        if(node.isEmailClient())
            return node;
        
        // Look up the node via the UID in the peer tree.
        //
        PeerTree tree = client.getAccountManager().getAccount().getPeerTree();
        // Special UIDs map to fixed tree nodes: -105 to getAnonymousNode, -106 to getFriendsNode.
        if(node.getUID() == -105)          
            return tree.getAnonymousNode();
        else if(node.getUID() == -106)
            return tree.getFriendsNode();
        else if(node.isPeerClient())
            return tree.findNodeByUid(node.getUID());
        else if(node.isExternalClient()) {
            ExternalPeerNode xpn = (ExternalPeerNode) node;
            return tree.findNodeByIdentifier(xpn.getSubscriber().getClient().getIdentifier(),
                                          xpn.getSubscriber().getIdentifier(),
                                          false);
        }
        else if(node.isGroup()) {
            // Protocol groups are looked up by protocol ID and name with the group flag set; other
            // groups are looked up by name among friend groups.
            if(node.isProtocolGroup())
                return tree.findNodeByIdentifier(node.getProtocolID(), node.getName(), true);
            else
                return tree.findFriendGroup(node.getName());
        }
        return null;
    }

    protected void include(PeerNode node)
    {
        actions.add(new AudienceAction(node, 1));
    }

    protected void exclude(PeerNode node)
    {
        actions.add(new AudienceAction(node, 0));
    }

    /**
     * Returns the first PeerNode in nodes equal in audience terms, skipping the help placeholder.
     * Container-less email nodes match by name ignoring case; others need equal UID and the same
     * container instance, and groups must also share a name.
     */
    protected PeerNode findMatch(PeerNode node, Object[] nodes)
    {
        for(int i = 0; i < nodes.length; i++) {
            if((nodes[i] instanceof PeerNode) == false) continue;
            PeerNode m = (PeerNode) nodes[i];
            if(node.isEmailClient() && node.getContainer() == null
               && m.isEmailClient() && m.getContainer() == null
               && m.getName().equalsIgnoreCase(node.getName()))
                return m;
            if(m.getUID() == node.getUID()
               && m.getContainer() == node.getContainer()
               && (m.isGroup() == false
                   || m.getName().equalsIgnoreCase(node.getName())))
                return m;
        }
        return null;
    }

    protected Object[] getNodes()
    {
        // The audience before any include or exclude actions; syncAudience compares it with
        // getSendNodes.
        return sortNodes(collectNodes());
    }

    protected Object[] getSendNodes()
    {
        ArrayList nodes = collectNodes();
        applyActions(nodes);
        // Callers must expect this one-element array whose entry is not a PeerNode.
        if(nodes.size() == 0)
            return new Object[] { help };
        return sortNodes(nodes);
    }
}
