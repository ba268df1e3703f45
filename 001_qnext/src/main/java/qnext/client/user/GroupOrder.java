package qnext.client.user;

import java.util.ArrayList;
import java.util.List;

/**
 * The order of the user's contact groups, by group name, as the server stores it. Groups the
 * order does not name sort after the named ones.
 */
public class GroupOrder
{
    private final List names = new ArrayList();

    public synchronized void clear()
    {
        names.clear();
    }

    public void clearOrder()
    {
        clear();
    }

    /** Appends the name unless the order already holds it. */
    public synchronized void addGroup( String aName )
    {
        if ( !names.contains( aName ) )
            names.add( aName );
    }

    public void add( PeerNode aGroup )
    {
        addGroup( aGroup.getName() );
    }

    /** The place of the group, or the number of named groups when the order does not name it. */
    public synchronized int getPosition( PeerNode aGroup )
    {
        int index = names.indexOf( aGroup.getName() );
        return index < 0 ? names.size() : index;
    }

    /**
     * Puts the group right before the target group (right after it when the drop landed below
     * the target, aAfter). A group the order did not name yet is placed the same way.
     */
    public synchronized void moveGroup( PeerNode aGroup, PeerNode aTarget, boolean aAfter )
    {
        String name = aGroup.getName();
        String target = aTarget.getName();
        if ( name.equals( target ) )
            return;
        names.remove( name );
        if ( !names.contains( target ) )
            names.add( target );
        int index = names.indexOf( target ) + ( aAfter ? 1 : 0 );
        names.add( index, name );
    }

    /** The group names in order, as the configuration sends them to the server. */
    public synchronized String[] getGroupOrder()
    {
        return (String[]) names.toArray( new String[names.size()] );
    }
}
