package qnext.client.user;

import java.util.ArrayList;
import java.util.List;

import qnext.services.peernode.ClientSubscriber;

/**
 * The order of the top folders of the contact list (the user's own contacts, the e-mail
 * accounts, each external network account), by name: a network account's folder goes by the
 * identifier of its client, every other folder by its name. Folders the order does not name
 * sort after the named ones.
 */
public class ContainerOrder
{
    private final List names = new ArrayList();

    /** The order entry of one network client's folder. */
    public static ContainerOrder fromSubscriber( ClientSubscriber aSubscriber )
    {
        ContainerOrder order = new ContainerOrder();
        order.addContainer( aSubscriber.getIdentifier() );
        return order;
    }

    private static String nameOf( PeerNode aContainer )
    {
        if ( aContainer instanceof ProtocolContainer
            && ( (ProtocolContainer) aContainer ).getSubscriber() instanceof ClientSubscriber )
            return ( (ClientSubscriber) ( (ProtocolContainer) aContainer ).getSubscriber() ).getIdentifier();
        return aContainer.getName();
    }

    public synchronized void clearOrder()
    {
        names.clear();
    }

    /** Appends the name unless the order already holds it. */
    public synchronized void addContainer( String aName )
    {
        if ( aName != null && !names.contains( aName ) )
            names.add( aName );
    }

    /** Appends the entries of the other order that this one does not hold yet. */
    public synchronized void addOrder( ContainerOrder aOrder )
    {
        String[] other = aOrder.getContainerOrder();
        for ( int i = 0; i < other.length; i++ )
            addContainer( other[i] );
    }

    /** Takes the entries of the other order out of this one. */
    public synchronized void removeOrder( ContainerOrder aOrder )
    {
        String[] other = aOrder.getContainerOrder();
        for ( int i = 0; i < other.length; i++ )
            names.remove( other[i] );
    }

    public synchronized int getPosition( PeerNode aContainer )
    {
        int index = names.indexOf( nameOf( aContainer ) );
        return index < 0 ? names.size() : index;
    }

    /**
     * Puts the folder right before the target folder (right after it when the drop landed below
     * the target, aAfter).
     */
    public synchronized void moveContainer( PeerNode aContainer, PeerNode aTarget, boolean aAfter )
    {
        String name = nameOf( aContainer );
        String target = nameOf( aTarget );
        if ( name.equals( target ) )
            return;
        names.remove( name );
        if ( !names.contains( target ) )
            names.add( target );
        int index = names.indexOf( target ) + ( aAfter ? 1 : 0 );
        names.add( index, name );
    }

    /** The folder names in order, as the configuration sends them to the server. */
    public synchronized String[] getContainerOrder()
    {
        return (String[]) names.toArray( new String[names.size()] );
    }
}
