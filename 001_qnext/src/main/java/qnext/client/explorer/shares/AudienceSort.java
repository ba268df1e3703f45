/*
 * Orders audience nodes by rank, then by name ignoring case. Fixed ranks 0 to 4 cover the
 * anonymous node, the friends node, groups in a container for which isQnextProtocol is true, peer
 * clients and email clients. Any other node's rank is its container's position among the protocols
 * plus one, times 100, plus an offset. Each protocol's nodes thus stay together after the fixed
 * ranks.
 */
package qnext.client.explorer.shares;

import java.util.Comparator;

import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerTree;

public class AudienceSort implements Comparator
{
    // Class Constants
    //
    
    private static final int EVERYONE_RANK = 0;
    /**
     * Ranks 0 to 4 are used as is; 5 to 7 are only offsets added to a container base.
     */
    private static final int FRIEND_RANK = 1;
    private static final int QNEXT_GROUP_RANK = 2;
    private static final int PEER_RANK = 3;
    private static final int EMAIL_RANK = 4;
    private static final int EXTERNAL_RANK = 5;
    private static final int GROUP_RANK = 6;
    private static final int OTHER_RANK = 7;

    // Class Members
    //
    
    private ClientContext client;

    // Class Constructor
    //

    protected AudienceSort(ClientContext client)
    {
        this.client = client;
    }

    // Class Methods
    //
    
    private int rank(Object value)
    {
        if(value instanceof PeerNode) {
            PeerNode node = (PeerNode) value;
            PeerTree nodes = client.getAccountManager().getAccount().getPeerTree();
            // Identity comparison with the tree's instances, so another object with the same UID
            // falls through to the later checks.
            if(node == nodes.getAnonymousNode())
                return EVERYONE_RANK;
            else if(node == nodes.getFriendsNode())
                return FRIEND_RANK;
            else if(node.isGroup() && node.getContainer().isQnextProtocol())
                return QNEXT_GROUP_RANK;
            else if(node.isPeerClient())
                return PEER_RANK;
            else if(node.isEmailClient())
                return EMAIL_RANK;
            else {
                // Nodes of other protocols are grouped by the position of
                // their container.
                //
                int start = (client.getAccountManager().getAccount().getPeerTree().getProtocolsNode().indexOf(node.getContainer()) + 1) * 100;
                // Example: a container at protocol index 2 gives start 300, so its external
                // protocol node ranks 305, its groups 306 and its other nodes 307.
                if(node.isExternalProtocol())
                    return start + EXTERNAL_RANK;
                else if(node.isGroup())
                    return start + GROUP_RANK;
                else
                    return start + OTHER_RANK;
            }
        }
        // A non-PeerNode ranks with the anonymous node.
        return EVERYONE_RANK;
    }

    public int compare(Object a, Object b)
    {
        int ra = rank(a);
        int rb = rank(b);
        if(ra < rb) return -1;
        if(ra > rb) return 1;
        // When ranks are equal both values must be PeerNodes; the arrays from sortNodes hold only
        // PeerNodes.
        return ((PeerNode) a).getName().compareToIgnoreCase(((PeerNode) b).getName());
    }

}
