package qnext.client.user;

import java.util.ArrayList;
import java.util.List;

/**
 * The zones (shares) a node of the contact tree is in the audience of, by zone id, in the order
 * they were added, and which of them the node's row shows. The flag of addZone and toggleZone
 * says whether the tree is told at once that the node changed.
 */
public class ZoneList
{
    private final PeerNode owner;
    private final List zones = new ArrayList();
    private final List hidden = new ArrayList();

    public ZoneList( PeerNode aOwner )
    {
        owner = aOwner;
    }

    public synchronized int size()
    {
        return zones.size();
    }

    public synchronized int getCount()
    {
        return zones.size();
    }

    /** The id of the zone at that index. */
    public synchronized int get( int aIndex )
    {
        return ( (Integer) zones.get( aIndex ) ).intValue();
    }

    public synchronized boolean contains( int aZoneId )
    {
        return zones.contains( Integer.valueOf( aZoneId ) );
    }

    public synchronized Integer[] getZones()
    {
        return (Integer[]) zones.toArray( new Integer[zones.size()] );
    }

    /** Adds the zone unless the node is already in its audience; true when it was added. */
    public boolean addZone( int aZoneId, boolean aNotify )
    {
        boolean added;
        synchronized ( this )
        {
            added = !zones.contains( Integer.valueOf( aZoneId ) );
            if ( added )
                zones.add( Integer.valueOf( aZoneId ) );
        }
        if ( added && aNotify )
            changed();
        return added;
    }

    /** Takes the zone out when the node is in its audience, else adds it. */
    public void toggleZone( int aZoneId, boolean aNotify )
    {
        synchronized ( this )
        {
            Integer id = Integer.valueOf( aZoneId );
            if ( !zones.remove( id ) )
                zones.add( id );
            else
                hidden.remove( id );
        }
        if ( aNotify )
            changed();
    }

    public synchronized boolean isVisible( int aZoneId )
    {
        return contains( aZoneId ) && !hidden.contains( Integer.valueOf( aZoneId ) );
    }

    public void setVisible( int aZoneId, boolean aVisible )
    {
        synchronized ( this )
        {
            Integer id = Integer.valueOf( aZoneId );
            hidden.remove( id );
            if ( !aVisible )
                hidden.add( id );
        }
        changed();
    }

    /** Takes the zones and their visibility of another node (a copy of that node). */
    public void copyFrom( ZoneList aOther )
    {
        if ( aOther == this )
            return;
        List otherZones;
        List otherHidden;
        synchronized ( aOther )
        {
            otherZones = new ArrayList( aOther.zones );
            otherHidden = new ArrayList( aOther.hidden );
        }
        synchronized ( this )
        {
            zones.clear();
            zones.addAll( otherZones );
            hidden.clear();
            hidden.addAll( otherHidden );
        }
    }

    private void changed()
    {
        if ( owner.getModel() != null )
            owner.getModel().nodeChanged( owner.getNode() );
    }
}
