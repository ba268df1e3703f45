/*
 * Indexes peer threads by the peer's UID, each UID mapping to a list of its threads, so callers
 * can find a usable thread or the clients that have one. A list is created on the first add for
 * its UID and dropped when its last thread is removed.
 */
package qnext.client.user;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import qnext.client.server.PeerThread;
import qnext.client.server.ClientContext;

public final class PeerThreadIndex
{
private final Hashtable threadsByUid = new Hashtable() ;

protected int size()
    {
    return( threadsByUid.size() ) ;
}

private PeerNodeClient getClient(ClientContext server, int uid)
    {
    return( (PeerNodeClient)server.getAccountManager().getAccount().getPeerTree().findNodeByUid(uid) ) ;
}

/**
 * UIDs that no longer resolve to a node in the account's peer tree are skipped.
 */
protected PeerNodeClient[] getClients(ClientContext server)
    {
    ArrayList clients = new ArrayList() ;

    synchronized( threadsByUid )
        {
	    Enumeration keys = threadsByUid.keys() ;
        while( keys.hasMoreElements() )
            {
            Integer key = (Integer)keys.nextElement() ;
            PeerNodeClient client = this.getClient(server, key.intValue()) ;
            if( client != null )
			    clients.add( (client) ) ;
		    }//while( keys.hasMoreElements() )
    }//synchronized( threadsByUid )

    PeerNodeClient[] array = new PeerNodeClient[clients.size()] ;
   	clients.toArray(array) ;
    return( array ) ;
}

/**
 * Threads with a negative UID are not indexed, and a thread already listed is not added twice.
 */
protected void addThread(PeerThread thread)
{
int uid = thread.getUid() ;
if( uid < 0 )
    return ;

ArrayList threads ;
synchronized( threadsByUid )
    {
    threads = (ArrayList)threadsByUid.get(uid) ;
    if( threads == null )
        {
        threads = new ArrayList() ;
        threadsByUid.put(uid, threads) ;
        }
    }
if( threads.contains(thread) )
    return ;

synchronized(threads)
    {
	threads.add(thread) ;
}

// Stored again after the add, so a list that removeThread dropped meanwhile is kept.
// Re-putting a list still stored changes nothing.
threadsByUid.put(uid, threads) ;
}

protected void removeThread(PeerThread thread)
{
int uid = thread.getUid() ;

ArrayList threads = (ArrayList)threadsByUid.get(uid) ;
if( threads == null )
	return ;

synchronized(threads)
    {
    threads.remove(thread) ;
}

// An emptied list is dropped, so size counts only UIDs that still have a thread.
if( threads.size() == 0 )
    threadsByUid.remove(uid) ;
}

/**
 * Returns the first thread in add order that is neither closed nor pending, or null.
 */
protected PeerThread findThread(int uid)
{
ArrayList threads = (ArrayList)threadsByUid.get(uid) ;
if( threads == null )
    return( null ) ;

synchronized(threads)
    {
	for( int index = 0; (index < threads.size()); index++ )
    {
    PeerThread thread = (PeerThread)threads.get(index) ;
    if( thread.isClosed() || thread.isPending() )
        continue ;

    return( thread ) ;
}//for( int index = 0; (index < threads.size()); index++ )
}//synchronized(threads)

return( null ) ;
}
}//public class PeerThreadIndex
