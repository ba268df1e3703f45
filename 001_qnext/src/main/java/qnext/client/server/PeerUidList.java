package qnext.client.server;

import java.util.ArrayList;
import java.util.List;

/**
 * The uids of the known contacts this client has a live link with: added as a contact's first
 * live link comes up (PeerThreadSet), taken out as its last one closes (PeerThread).
 */
public class PeerUidList
{
    private final List uids = new ArrayList();

    public synchronized boolean addUid( int aUid )
    {
        Integer uid = Integer.valueOf( aUid );
        if ( uids.contains( uid ) )
            return false;
        return uids.add( uid );
    }

    public synchronized boolean removeUid( int aUid )
    {
        return uids.remove( Integer.valueOf( aUid ) );
    }

    public synchronized boolean contains( int aUid )
    {
        return uids.contains( Integer.valueOf( aUid ) );
    }

    public synchronized int size()
    {
        return uids.size();
    }
}
