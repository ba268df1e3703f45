/*
 * Keeps the zones one peer client offers, at most one entry per zone id, and mirrors them as child
 * rows under the client's row in the tree model. addNode either updates an existing entry in place
 * or appends a new one; removeNode drops the entry. Each then refreshes, inserts or removes the
 * matching row. Changes to the list happen under this object's lock, while the update and removal
 * calls to the model happen outside it. Rows are found by the identity of their user object, so an
 * entry updated in place keeps its row.
 */
package qnext.client.user;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The zones one peer client offers, one entry per zone id, each also placed below the client's
 * row of the contact tree.
 */
public class ExternalNodeList
{
    private final PeerNodeClient owner;
    private final List nodes = new ArrayList();

    public ExternalNodeList( PeerNodeClient aOwner )
    {
        owner = aOwner;
    }

    public synchronized ExternalNode findNode( int aZoneId )
    {
        for ( int i = 0; i < nodes.size(); i++ )
        {
            ExternalNode node = (ExternalNode) nodes.get( i );
            if ( node.getZoneId() == aZoneId )
                return node;
        }
        return null;
    }

    /**
     * Adds the zone, or takes the new description of a zone already in the list, and shows it
     * below the client.
     */
    public void addNode( String aName, String aDescription, int aType, int aZoneId, int aFlags )
    {
        ExternalNode node;
        // Records whether the zone is new, so the step after the lock knows whether to insert a
        // row or only refresh an existing one.
        boolean added = false;
        synchronized ( this )
        {
            node = findNode( aZoneId );
            if ( node != null )
            {
                node.update( aName, aDescription, aType, aFlags );
            }
            else
            {
                node = new ExternalNode( owner, aName, aDescription, aType, aZoneId, aFlags );
                nodes.add( node );
                added = true;
            }
        }
        // Without a model there is no tree to change; the list still holds the zone.
        if ( owner.getModel() == null )
            return;
        if ( !added )
        {
            DefaultMutableTreeNode treeNode = findTreeNode( node );
            if ( treeNode != null )
                owner.getModel().nodeChanged( treeNode );
        }
        else
        {
            synchronized ( this )
            {
                // The lock was released and taken again, so removeNode may have dropped the zone
                // in between; without this check a row could appear for a zone the list no longer
                // holds.
                if ( nodes.contains( node ) )
                {
                    DefaultMutableTreeNode parent = owner.getNode();
                    owner.getModel().insertNodeInto( new DefaultMutableTreeNode( node ), parent, parent.getChildCount() );
                }
            }
        }
    }

    public void removeNode( int aZoneId )
    {
        ExternalNode node;
        synchronized ( this )
        {
            node = findNode( aZoneId );
            if ( node == null )
                return;
            nodes.remove( node );
        }
        if ( owner.getModel() != null )
        {
            DefaultMutableTreeNode treeNode = findTreeNode( node );
            if ( treeNode != null )
                owner.getModel().removeNodeFromParent( treeNode );
        }
    }

    /** The zones, or null when the client offers none. */
    public synchronized ExternalNode[] getNodes()
    {
        // Callers must handle null here, while toArray returns an empty array for the same state.
        return nodes.isEmpty() ? null : toArray();
    }

    public synchronized ExternalNode[] toArray()
    {
        return (ExternalNode[]) nodes.toArray( new ExternalNode[nodes.size()] );
    }

    private DefaultMutableTreeNode findTreeNode( ExternalNode aNode )
    {
        DefaultMutableTreeNode parent = owner.getNode();
        for ( int i = 0; i < parent.getChildCount(); i++ )
        {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt( i );
            // Compared by reference, not by zone id, so the row of an entry that update changed is
            // still found.
            if ( child.getUserObject() == aNode )
                return child;
        }
        return null;
    }
}
