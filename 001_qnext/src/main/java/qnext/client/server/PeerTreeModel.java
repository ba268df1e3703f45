package qnext.client.server;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The tree of the peer thread registry: one group a zone (and the fixed groups Limbo, Known and
 * Unknown Peers), each known by its id.
 */
public class PeerTreeModel extends DefaultTreeModel
{
    private final PeerThreadRegistry registry;

    public PeerTreeModel( PeerThreadRegistry aRegistry )
    {
        super( new DefaultMutableTreeNode( "Peers" ) );
        registry = aRegistry;
    }

    public PeerThreadRegistry getRegistry()
    {
        return registry;
    }

    /** The group of this id, or null */
    public DefaultMutableTreeNode findGroup( int anId )
    {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
        for ( int i = 0; i < root.getChildCount(); i++ )
        {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) root.getChildAt( i );
            if ( ( (Group) child.getUserObject() ).id == anId )
                return child;
        }
        return null;
    }

    /** Adds the group, or renames the group of that id when there is one. */
    public synchronized DefaultMutableTreeNode addGroup( String aName, int anId )
    {
        DefaultMutableTreeNode node = findGroup( anId );
        if ( node != null )
        {
            ( (Group) node.getUserObject() ).name = aName;
            nodeChanged( node );
            return node;
        }
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
        node = new DefaultMutableTreeNode( new Group( aName, anId ) );
        insertNodeInto( node, root, root.getChildCount() );
        return node;
    }

    private static final class Group
    {
        String name;
        final int id;

        Group( String aName, int anId )
        {
            name = aName;
            id = anId;
        }

        public String toString()
        {
            return name;
        }
    }
}
