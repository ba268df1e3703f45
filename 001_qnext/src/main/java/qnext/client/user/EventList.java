package qnext.client.user;

import java.util.ArrayList;
import java.util.List;

/**
 * The events waiting on one node of the contact tree, oldest first. Adding or removing events
 * marks the node as changed so that the tree shows its new state; add and clear change the list
 * alone (copying events to a new node, dropping a removed one), and flush then shows the change.
 */
public class EventList
{
    private final PeerNode owner;
    private final List events = new ArrayList();

    public EventList( PeerNode aOwner )
    {
        owner = aOwner;
    }

    public synchronized int size()
    {
        return events.size();
    }

    /** The event at that index, or null past the end (the list may shrink while it is read). */
    public synchronized NodeEvent get( int aIndex )
    {
        return aIndex >= 0 && aIndex < events.size() ? (NodeEvent) events.get( aIndex ) : null;
    }

    public synchronized void add( NodeEvent aEvent )
    {
        if ( !events.contains( aEvent ) )
            events.add( aEvent );
    }

    public void addEvent( NodeEvent aEvent )
    {
        add( aEvent );
        owner.setLastEventTime( System.currentTimeMillis() );
        flush();
    }

    public void addEvents( NodeEvent[] aEvents )
    {
        for ( int i = 0; i < aEvents.length; i++ )
            add( aEvents[i] );
        if ( aEvents.length > 0 )
            owner.setLastEventTime( System.currentTimeMillis() );
        flush();
    }

    public void removeEvent( NodeEvent aEvent )
    {
        synchronized ( this )
        {
            events.remove( aEvent );
        }
        flush();
    }

    public void removeEvents( NodeEvent[] aEvents )
    {
        synchronized ( this )
        {
            for ( int i = 0; i < aEvents.length; i++ )
                events.remove( aEvents[i] );
        }
        flush();
    }

    public synchronized void clear()
    {
        events.clear();
    }

    /** Tells the tree model that the node changed, so its row shows the events it now holds. */
    public void flush()
    {
        if ( owner.getModel() != null )
            owner.getModel().nodeChanged( owner.getNode() );
    }

    public synchronized void setProcessed( NodeEvent aEvent, boolean aValue )
    {
        if ( events.contains( aEvent ) )
            aEvent.setEventProcessed( aValue );
    }

    public synchronized Object[] getEvents()
    {
        return events.toArray();
    }

    /** The events whose handler is an instance of the given class, oldest first. */
    public synchronized NodeEvent[] getEvents( Class aHandlerClass )
    {
        List found = new ArrayList();
        for ( int i = 0; i < events.size(); i++ )
        {
            NodeEvent e = (NodeEvent) events.get( i );
            if ( e.isHandledBy( aHandlerClass ) )
                found.add( e );
        }
        return (NodeEvent[]) found.toArray( new NodeEvent[found.size()] );
    }

    public synchronized int getEventCount()
    {
        return events.size();
    }

    public synchronized int getEventCount( Class aHandlerClass )
    {
        return getEvents( aHandlerClass ).length;
    }

    /** The oldest event of that handler class, or null. */
    public synchronized NodeEvent getNextEvent( Class aHandlerClass )
    {
        NodeEvent[] found = getEvents( aHandlerClass );
        return found.length > 0 ? found[0] : null;
    }

    /** How many events have not yet been handled. */
    public synchronized int getPendingCount()
    {
        int count = 0;
        for ( int i = 0; i < events.size(); i++ )
            if ( !( (NodeEvent) events.get( i ) ).getEventProcessed() )
                count++;
        return count;
    }
}
