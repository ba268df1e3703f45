package qnext.client.user;

import java.util.ArrayList;
import java.util.List;

/**
 * The zones of an account, in the order they are listed. Zones are found by their uid or by
 * their name; names are compared without regard to case.
 */
public class AccountZoneList
{
    private final List zones = new ArrayList();
    /** The folder new zones are put in: the top of the list */
    private final String defaultFolder = "";

    public String getDefaultFolder()
    { return defaultFolder; }

    public synchronized int size()
    { return zones.size(); }

    public int getCount()
    { return size(); }

    public synchronized Zone get( int aIndex )
    { return (Zone) zones.get( aIndex ); }

    public Zone getZoneAt( int aIndex )
    { return get( aIndex ); }

    public synchronized Zone[] getZones()
    { return (Zone[]) zones.toArray( new Zone[zones.size()] ); }

    /** Position of the zone with this uid, or -1 */
    public synchronized int indexOf( int aUid )
    {
        for ( int i = 0; i < zones.size(); i++ )
            if ( ( (Zone) zones.get( i ) ).getUID() == aUid )
                return i;
        return -1;
    }

    /** The zone with this uid, or null */
    public synchronized Zone getZone( int aUid )
    {
        int index = indexOf( aUid );
        return ( index < 0 ) ? null : (Zone) zones.get( index );
    }

    public Zone find( int aUid )
    { return getZone( aUid ); }

    public Zone findZone( int aUid )
    { return getZone( aUid ); }

    /** The zone of this name, or null */
    public synchronized Zone findByName( String aName )
    {
        if ( aName == null )
            return null;
        for ( int i = 0; i < zones.size(); i++ )
        {
            Zone zone = (Zone) zones.get( i );
            if ( aName.equalsIgnoreCase( zone.getName() ) )
                return zone;
        }
        return null;
    }

    /**
     * A name is available when no zone holds it, or when it is the current name of the zone
     * being renamed (aCurrentName; null for a new zone).
     */
    public synchronized boolean isNameAvailable( String aCurrentName, String aName )
    {
        if ( aCurrentName != null && aCurrentName.equalsIgnoreCase( aName ) )
            return true;
        return findByName( aName ) == null;
    }

    /**
     * The position a new version of the zone at aPosition takes: its place. A negative position
     * (no such zone) gives -1, which leaves an added zone at the end.
     */
    public synchronized int getInsertPosition( int aPosition )
    {
        if ( aPosition < 0 || aPosition >= zones.size() )
            return -1;
        return aPosition;
    }

    /** Adds the zone at the end; a zone of its uid already listed (its older version) is replaced */
    public synchronized boolean add( Zone aZone )
    {
        int index = indexOf( aZone.getUID() );
        if ( index >= 0 )
            return zones.set( index, aZone ) != null;
        return zones.add( aZone );
    }

    public boolean addZone( Zone aZone )
    { return add( aZone ); }

    /** Takes the zone out of the list; false when it was not in it */
    public synchronized boolean remove( Zone aZone )
    { return zones.remove( aZone ); }

    /** Moves (or adds) the zone to the given position */
    public synchronized void insert( Zone aZone, int aPosition )
    {
        zones.remove( aZone );
        zones.add( Math.min( Math.max( aPosition, 0 ), zones.size() ), aZone );
    }
}
