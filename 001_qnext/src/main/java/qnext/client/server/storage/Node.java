/*
 * Tree node identified by a uid and a name, with an optional former name, a parent link, a
 * synchronized list of children and a visited flag used by tree diffs. equals compares whole
 * subtrees regardless of child order by sorting copies with compareTo. findChild and isSameNode
 * match on uid and exact name, and resetVisited clears the visited flags of a subtree before a
 * diff marks it again.
 */
package qnext.client.server.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents a generic object as a tree node.
 */
public class Node implements Comparable
{
    private String name;
    /**
     * Not part of equals; it only records a name the node had before a detected rename.
     */
    private String oldName;
    private int uid;
    /**
     * Wrapped so that single adds, removes and gets are synchronized; getChildren also locks it to
     * take a consistent copy.
     */
    private final List children = Collections.synchronizedList(new ArrayList());
    private boolean visited = false;
    private Node parent;

    public Node()
    {}

    public Node( String name,int uid )
    {
        this.name = name;
        this.uid = uid;
    }

    /**
     * Comparable interface provides a consistent sort order where
     * UID preceeds text label.
     */
    public int compareTo( Object obj )
    {
        // Lower uid sorts first; for equal uids names sort in reverse, because other's name is
        // compared with this one. Example: two uid-1 nodes "b" and "a" sort as "b" then "a".
        Node other = (Node)obj;
        if( other.getUID() < getUID() )
        {
            return 1;
        } else if( other.getUID() > getUID() ) {
            return -1;
        } else {
            return other.getName().compareTo(getName());
        }
    }

    public Node getParent()
    { return parent; }

    /**
     * @return true if node and all descendants are equal
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof Node )
        {
            Node other = (Node)obj;
            // oldName and visited are ignored, and this node's name must be non-null.
            if( uid == other.getUID() && name.equals(other.name) )
            {
                // getChildren returns fresh arrays, so sorting them leaves the live child order
                // unchanged.
                Node[] child = getChildren();
                Node[] other_child = other.getChildren();

                Arrays.sort(child);
                Arrays.sort(other_child);

                if( child.length == other_child.length )
                {
                    for( int i=0; i<child.length; i++ )
                    {
                        if( child[i].equals(other_child[i]) == false )
                            return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean isVisited()
    { return visited; }

    protected void setVisited(boolean visited)
    { this.visited = visited; }

    public String getName()
    { return name; }

    public void setName(String name)
    { this.name = name; }

    public String getOldName()
    { return oldName; }

    public void setOldName(String oldName)
    { this.oldName = oldName; }

    public int getUID()
    { return uid; }

    public void setUID(int uid)
    { this.uid = uid; }

    public void addChild(Node node)
    {
        // Only the parent pointer is set; a node already under another parent stays in that
        // parent's list.
        node.parent = this;
        children.add(node);
    }

    public void removeChild(Node node)
    {
        // The parent link is cleared even if the node was not in this list.
        node.parent = null;
        children.remove(node);
    }

    public int getChildCount()
    { return children.size(); }

    public Node getChild( int pos )
    { return (Node)children.get(pos); }

    public Node[] getChildren()
    {
        // Holding the lock keeps the array size and the copied contents in step when other threads
        // add or remove children.
        synchronized( children )
        {
            Node[] entries = new Node[getChildCount()];
            children.toArray(entries);
            return entries;
        }
    }

    /**
     * Recursively set visited to false for the node and all its descendants.
     */
    protected void resetVisited()
    {
        visited = false;
        Node[] child = getChildren();
        for( int i=0; i<child.length; i++ )
        { child[i].resetVisited(); }
    }

    /**
     * Search this node for a child with the given name and type.
     * @return Node, otherwise null
     */
    protected Node findChild( String name,int uid )
    {
        Node[] child = getChildren();
        for( int i=0; i<child.length; i++ )
        {
            // Exact, case-sensitive name match together with the uid; only direct children are
            // searched and the first match is returned.
            if( uid == child[i].getUID() && name.equals(child[i].name) )
            { return child[i]; }
        }
        return null;
    }

    /**
     * Compare UID and name of two Node objects.
     * @return true if equal
     */
    protected boolean isSameNode( Node node )
    { return (uid == node.getUID()) && name.equals(node.name); }

    @Override
    public String toString()
    {
        return "Node{"+
               "name='"+name+'\''+
               ", old name='"+((oldName == null) ? "" : oldName)+'\''+
               ", UID="+uid+
               '}';
    }
}
