package qnext.client.server.storage;

import java.util.ArrayList;

import qnext.client.user.BanEntry;
import qnext.client.user.PeerNode;
import qnext.client.user.UserAccount;

/**
 * Represents contacts and bans
 */
public class QnextContainer
{
    private static final boolean DEBUG_ENABLED = false;

    /**
     * Both trees are rooted at name "root" with UID 0, so getChanges' root check passes between
     * any two containers.
     */
    private Node contacts = new Node("root",0);
    private Node bans = new Node("root",0);

    public QnextContainer()
    {}

    public QnextContainer( UserAccount user )
    {
        buildContactTree( contacts,user.getPeerTree().getGroupRoot() );
        addBans( bans,user.getBanList().getSessions() );
    }

    /**
     * @return true if the object contains valid data
     */
    public boolean isValid()
    { return (contacts != null && bans != null); }

    /**
     * @return true if both objects contain the same data
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof QnextContainer )
        {
            QnextContainer other = (QnextContainer)obj;
            return contacts.equals(other.contacts) && bans.equals(other.bans);
        }
        return false;
    }

    /**
     * @return true if the given node is known to be a contact
     */
    private boolean isContactCandidate( PeerNode node )
    {
        // Groups and known peers only, excluding email clients and UID -104.
        return (node.isGroup() || node.isKnownPeer()) && node.isEmailClient() == false &&
               node.getUID() != -104;
    }

    /**
     * Add contacts to the contacts node
     */
    private void buildContactTree( Node node,PeerNode client_tree )
    {
        PeerNode[] children = client_tree.getChildren();
        for( int i=0; i<children.length; i++ )
        {
            // A non-candidate is skipped together with its whole subtree.
            if( isContactCandidate(children[i]) )
            {
                Node pos = new Node(children[i].getName(),children[i].getUID());
                node.addChild(pos);
                buildContactTree( pos,children[i] );
            }
        }
    }

    /**
     * Add bans to the bans node
     */
    private void addBans( Node node,BanEntry[] bans )
    {
        // Bans are kept as a flat list of children under the root.
        for( int i=0; i<bans.length; i++ )
        {
            node.addChild(
                new NodeBan(bans[i].getName(),bans[i].getUID(),bans[i].getTime(),bans[i].getReason()));
        }
    }

    public Node getContacts()
    { return contacts; }

    public Node getBans()
    { return bans; }

    /**
     * Recursively add a node and its descendants to the given list
     */
    private void collectSubtree( ArrayList result,Node node )
    {
        result.add(node);
        Node[] kids = node.getChildren();
        for( int i=0; i<kids.length; i++ )
        { collectSubtree( result,kids[i] ); }
    }

    /**
     * Recursively add nodes in latest tree to an array if they are not in
     * the active tree.
     */
    private void collectNewNodes( ArrayList result,Node active,Node latest )
    {
        /* See if the new node exists in the active tree */
        Node other = active.findChild( latest.getName(),latest.getUID() );
        if( other != null )
        {
            other.setVisited(true);
            Node[] land = latest.getChildren();
            for( int i=0; i<land.length; i++ )
            {
                collectNewNodes(result,other,land[i]);
            }
        } else {
            /* The whole branch is new */
            collectSubtree( result,latest );
        }
    }

    /**
     * Recursively add all unvisited nodes to the list.
     */
    private void collectUnvisited( ArrayList result,Node node )
    {
        // Relies on visited flags having been reset first, as getChanges does.
        if( node.isVisited() == false )
        {
            result.add(node);
        }
        Node[] children = node.getChildren();
        for( int i=0; i<children.length; i++ )
        { collectUnvisited(result,children[i]); }
    }

    /**
     * @return true if both nodes have the same UIDs in their children
     */
    private boolean hasSameChildUids( Node n1,Node n2 )
    {
        // Only child counts, and whether each UID of n1 appears somewhere in n2, are checked. UIDs
        // are not paired one-to-one, so children {5,5} and {5,7} pass.
        if( n1.getChildCount() != n2.getChildCount() )
            return false;
        for( int i=0; i<n1.getChildCount(); i++ )
        {
            boolean found = false;
            for( int j=0; j<n2.getChildCount(); j++ )
            {
                if( n1.getChild(i).getUID() == n2.getChild(j).getUID() )
                {
                    found = true;
                    break;
                }
            }
            if( found == false )
                return false;
        }
        return true;
    }

    private void removeChildrenOf( ArrayList list,Node parent )
    {
        // Iterates over a copy so that removing from the list does not disturb the loop.
        Node[] nodes = new Node[list.size()];
        list.toArray(nodes);
        for( int i=0; i<nodes.length; i++ )
        {
            if( nodes[i].getParent() == parent )
            {
                list.remove(nodes[i]);
            }
        }
    }

    /**
     * Scan list 1 for matching entries in the given list.
     * Remove matching entries from both lists,
     * adding matching entries in list 1 to a new list.
     * @return New list
     */
    private ArrayList matchNodes( ArrayList list1,ArrayList list2 )
    {
        ArrayList result = new ArrayList();

        Node[] sub1 = new Node[list1.size()];
        list1.toArray(sub1);
        for( int i=0; i<sub1.length; i++ )
        {
            Node node1 = sub1[i];
            // Copied again for each node1 because a match removes entries from list2.
            Node[] sub2 = new Node[list2.size()];
            list2.toArray(sub2);
            for( int j=0; j<sub2.length; j++ )
            {
                Node node2 = sub2[j];
                if( node2.getUID() == node1.getUID() &&
                    node2.getParent().getName().equalsIgnoreCase(
                    node1.getParent().getName() ))
                {
                    // For UID -103 a match also needs the same child UIDs. The children are then
                    // dropped from both lists and the old name is recorded. Other UIDs match on
                    // UID and parent name alone, and their children stay listed.
                    if( node2.getUID() == -103 )
                    {
                        if( hasSameChildUids(node2,node1) )
                        {
                            removeChildrenOf( list2,node2 );
                            removeChildrenOf( list1,node1 );
                            node1.setOldName(node2.getName());
                            list2.remove(node2);
                            list1.remove(node1);
                            result.add(node1);
                            break;
                        }
                    } else {
                        list2.remove(node2);
                        list1.remove(node1);
                        result.add(node1);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Figure out what has been added, removed, or renamed.
     * @param base Base tree to compare against
     * @param active Active tree
     * @return ArrayList with three elements: Node array containing
     * new nodes, node array containing removed nodes,
     * node array containing renamed nodes.
     * @throws Exception if nodes have different roots
     */
    public ArrayList getChanges( Node base,Node active ) throws Exception
    {
        // The roots must agree on UID and name.
        if( base.isSameNode(active) == false )
        {
            throw new Exception("Node tree comparison with mismatched roots");
        }

        /* Mark all nodes as unvisited */
        active.resetVisited();

        /* The roots always match */
        active.setVisited(true);

        /* Scan for new nodes */
        ArrayList added = new ArrayList();
        Node[] sub1 = base.getChildren();
        for( int i=0; i<sub1.length; i++ )
        {
            // Nodes present in base but absent from active are collected as added.
            collectNewNodes(added,active,sub1[i]);
        }

        /* See which nodes in active tree have not been found.
         * They are candidates for removal. */
        ArrayList removed = new ArrayList();
        collectUnvisited( removed,active );

        /* Scan for changes implemented as removal/add,
         * and return a list of them.  Matching additions will be
         * taken out of the added list, as well as any children
         * added below a matching addition.
         * This can result in add entries that are false positives. */
        ArrayList renamed = matchNodes( added,removed );

        // The result holds, in order, added, removed and renamed nodes, each as a Node[].
        ArrayList result = new ArrayList();

        Node[] nodes = new Node[added.size()];
        added.toArray(nodes);
        result.add(nodes);

        nodes = new Node[removed.size()];
        removed.toArray(nodes);
        result.add(nodes);

        nodes = new Node[renamed.size()];
        renamed.toArray(nodes);
        result.add(nodes);

        return result;
    }
}
