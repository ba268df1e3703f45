/*
 * Keeps BanEntry records in a synchronized list, looked up by id with a linear search. Compound
 * steps such as find-or-add and remove-all lock the list, so other threads see each one as a
 * single step.
 */
package qnext.client.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionRegistry
{
    private final List sessions = Collections.synchronizedList( new ArrayList() );

    public SessionRegistry()
    {
    }

    /**
     * Repeats the search until it fails, so every entry with that id is removed, duplicates
     * included; an unknown id changes nothing.
     */
    public void removeById( int aId )
    {
        synchronized ( sessions )
        {
            BanEntry entry = findSessionById( aId );
            while ( entry != null )
            {
                sessions.remove( entry );
                entry = findSessionById( aId );
            }
        }
    }

    /**
     * An existing entry with that id is returned as is, and aName and aStart are ignored. The lock
     * keeps two callers from adding two entries for one id.
     */
    public BanEntry getOrAddSession( String aName, int aId, long aStart )
    {
        synchronized ( sessions )
        {
            BanEntry entry = findSessionById( aId );
            if ( entry == null )
            {
                entry = new BanEntry( aName, aId, aStart );
                sessions.add( entry );
            }
            return entry;
        }
    }

    public BanEntry getBan( int aId )
    {
        return findSessionById( aId );
    }

    /** True when the user of that id is on the list */
    public boolean isListed( int aId )
    {
        return findSessionById( aId ) != null;
    }

    public BanEntry getOrAddSession( String aName, int aId )
    {
        return getOrAddSession( aName, aId, System.currentTimeMillis() );
    }

    /**
     * Returns a snapshot array; later changes to the registry do not show in it.
     */
    public BanEntry[] getSessions()
    {
        synchronized ( sessions )
        {
            BanEntry[] ba = new BanEntry[ sessions.size() ];
            sessions.toArray( ba );
            return ba;
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to count - 1.
     */
    public BanEntry getSession( int aIndex )
    {
        return (BanEntry) sessions.get( aIndex );
    }

    public int getSessionCount()
    {
        return sessions.size();
    }

    public BanEntry findSessionById( int aId )
    {
        synchronized ( sessions )
        {
            for ( int i = 0; i < sessions.size(); i++ )
            {
                BanEntry entry = (BanEntry) sessions.get( i );
                if ( entry.getId() == aId )
                    return entry;
            }
            return null;
        }
    }
}
