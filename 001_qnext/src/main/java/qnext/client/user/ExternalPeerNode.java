/*
 * Presents a PeerNodeSubscriber as a static peer-tree node that allows children. Its name, online,
 * blocked, known and icon answers are read live from the subscriber rather than from the node's
 * own PeerInfo, and its unique ID combines the subscriber's client name and identifier.
 */
package qnext.client.user;

import javax.swing.ImageIcon;

import qnext.services.peernode.PeerNodeSubscriber;

public final class ExternalPeerNode extends PeerNode
    {
private PeerNodeSubscriber subscriber ;

public ExternalPeerNode(PeerTree context, PeerNodeSubscriber subscriber, int uid)
	{
	super(context, subscriber.getDisplayName(), uid, PeerNode.ALLOWCHILDREN) ;
	this.subscriber = subscriber ;

	this.setStatic(true) ;
	}

public PeerNodeSubscriber getSubscriber()
	{
	return( subscriber ) ;
	}
	
public boolean isExternalClient()
	{
	return( true ) ;
	}

public boolean isBlocked()
    {
    return( subscriber.isBlocked() ) ;
    }
	
public String getUniqueID()
	{
	return( "PNX: " + subscriber.getClient().getClientName() + ":" + subscriber.getIdentifier() ) ;
	}

/**
 * True for -1000 down to -99999 inclusive: -1000 passes, while -999 and -100000 fail.
 */
public static boolean isExternalID(int uid)
{
return( (uid <= -1000) && (uid > -100000) ) ;
}

public String toString()
    {
	return getName() ;
    }

public String getName()
	{
	return( subscriber.getDisplayName() ) ;
	}
	
public boolean isOnline()
	{
	return( subscriber.isOnline() ) ;
	}

public boolean isKnownPeer()
	{
	return( subscriber.isKnown() ) ;
	}

public ImageIcon getStateIcon()
	{
	return( subscriber.getStateIcon() ) ;
	}
}
