/*
 * Peer-client node whose PeerInfo is a PeerInfoClient holding IP, session, state and connection
 * attributes, which the accessors reach by casting the info. Online changes go through markOnline
 * and markWebOffline, which set the location, refresh the tree's nodes, inform the server and
 * resort the row. refreshIP fetches missing addresses from the server, and canUseAsProxy combines
 * online state, the address list and the server's proxy registry.
 */
package qnext.client.user;

import java.util.ArrayList;

import qnext.client.internal.PulseResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.server.ClientContext;
import qnext.client.zone.ZoneURLBuilder;

public class PeerNodeClient extends PeerNode
{
    private ExternalNodeList externalNodeList = new ExternalNodeList(this) ;
    public ExternalZoneList externZoneList = new ExternalZoneList(this) ;
    private boolean removeOnFailure = false ;

public PeerNodeClient(PeerTree context, String name, int uid, int attributes)
	{
	super(context, name, uid, attributes) ;
	}

/**
 * Builds a detached node with the same name, UID and attributes, then copies IP, session, state,
 * threads, the known and proxy flags and zones into its fresh info. getStateMessage gives the
 * tree's offline text while this node is offline, so an offline copy stores that text.
 */
public PeerNode copy()
	{
	   PeerNodeClient copyNode = new PeerNodeClient(super.context, this.getName(), this.getUID(), this.getAttributes()) ;
	   copyNode.setIP(this.getIP()) ;
	   copyNode.setSessionID(this.getSessionID());
	   copyNode.setConnectAttributes(this.getConnectAttributes());
	   copyNode.setState(this.getState(), this.getStateMessage());

	   copyNode.threads.copyFrom(this.threads);
	   copyNode.setKnownPeer(this.isKnownPeer());
	   copyNode.setSuperProxy(this.isSuperProxy());

	   copyNode.zones.copyFrom(this.zones); 
	   return copyNode;
	}

public ExternalNodeList getPeerExternalNodeList()
    {
    return( this.externalNodeList ) ;
}

public String getUniqueID()
    {
    return( "PNC: " + this.getUID() ) ;
}

/**
 * Returns false and changes nothing if already online; once a web or mobile location is set,
 * isOnline stays true without any thread.
 */
protected boolean markOnline(int location)
	{
	if( isOnline() )
		return( false ) ;
		
	getInfo().setLocation(location) ;
	context.refreshNodes(this.getUID(), true) ;
	ClientContext server = this.getServer() ;
	server.updateOnline(this, true) ;
	context.getTreeModel().resortNode(this.getNode()) ;
	return( true ) ;
	} 

/**
 * Acts only on an online node without a direct connection; resetting to LOCATION_STANDARD makes
 * isOnline depend on live threads again.
 */
protected void markWebOffline()
	{
	if( !isOnline() || hasDirectConnection() )
	    return ;
	    
	System.err.println("Setting web user " + getUID() + " offline") ;
	getInfo().setLocation(LOCATION_STANDARD) ;
	context.refreshNodes(this.getUID(), false) ;
	ClientContext server = this.getServer() ;
	server.updateOnline(this, false) ;
	context.getTreeModel().resortNode(this.getNode()) ;
	} 

public void setLocation( int location )
    {
    this.getInfo().setLocation(location) ;
    }

protected PeerInfo createInfo(String name, int uid)
    {
    return( new PeerInfoClient(name, uid) ) ;
    }

public ExternalNode getExternalNode( int uid )
    {
    return( externalNodeList.findNode( uid ) ) ;
    }
    
/**
 * Case-insensitive match against the parsed addresses, fallback included.
 */
public boolean containsIP(String ipAddr)
{
String[] ips = this.getIPList(true) ;
for( int index = 0; index < ips.length; index++ )
    if( ipAddr.equalsIgnoreCase(ips[index]) )
	return( true ) ;

return false ;
}

public String getQnextURL(ExternalNode aliased)
{
return( ZoneURLBuilder.buildURL(this.getUID(),aliased.getIdentifier()) ) ;
}

public boolean isPeerClient()
	{
	return( true ) ;
	}

public boolean getRemoveOnConnectionFailure()
    {
    return( removeOnFailure ) ;
}

public void setRemoveOnConnectionFailure(boolean value)
    {
    removeOnFailure = value ;
}

public String[] getIPList(boolean includeFallback)
{
return( AddressUtil.parseIPs(getIP(), includeFallback) ) ;
}

public String getIP()
{
return(((PeerInfoClient)this.getInfo()).getIP()) ;
}

public void setIP(String value)
{
((PeerInfoClient)this.getInfo()).setIP(value) ;
}

public boolean isSuperProxy()
    {
    return( ((PeerInfoClient)this.getInfo()).isSuperProxy() ) ;
    }

public void setSuperProxy(boolean value)
    {
    ((PeerInfoClient)this.getInfo()).setSuperProxy(value) ;
    }

public int getConnectAttributes()
    {
    return( ((PeerInfoClient)this.getInfo()).getConnectAttributes() ) ;
}

public void setConnectAttributes(int value)
    {
    ((PeerInfoClient)this.getInfo()).setConnectAttributes(value) ;
}

public void setState(int state, String message)
	{
	((PeerInfoClient)this.getInfo()).setState(state, message) ;
	}

public int getState()
	{
	return( ((PeerInfoClient)this.getInfo()).getState() ) ;
	}

public String getStateMessage()
	{
    if( !isOnline() )
        return( this.context.getOfflineStateText() ) ;

	String  message = ((PeerInfoClient)this.getInfo()).getStateMessage() ;
	return( (message == null) ? "" : message ) ;
	}

public int getSessionID()
	{
	return( ((PeerInfoClient)this.getInfo()).getSessionID() ) ;
	}

public void setSessionID(int value)
{
((PeerInfoClient)this.getInfo()).setSessionID(value) ;
}

public boolean isIPSet()
{
if( this.getIP().startsWith("0.0.0.0-0") )
    return( false ) ;

return( true ) ;
} 

/**
 * Queries the server only when the IP is unset, and returns true at once otherwise. An error code
 * other than 1, or a reply not listing exactly one peer, returns false with nothing changed.
 */
public boolean refreshIP(ClientContext server)
{
if( !isIPSet() )
    {
    ArrayList uidList = new ArrayList() ;
    uidList.add( (this.getUID()) ) ;

    ServerResponse serverResponse = server.server.userRedirect(uidList) ;
    if( serverResponse.getErrorCode() != 1 )
		return( false ) ;

    PulseResponse response = (PulseResponse) serverResponse.getServerData();
    if (response.peers == null)
        return (false);
    if (response.peers.length != 1)
        return (false);

    this.setConnectAttributes(response.peers[0].attributes) ;
    this.setIP(response.peers[0].ipList) ;
    this.setSessionID(response.peers[0].sessionID) ;
    }//if( !isIPSet )

return( true ) ;
}//refreshIP() ;

public boolean getRequiresProxy()
    {
    return( AddressUtil.requiresProxy(this.getIP()) ) ;
}

/**
 * Needs the node online and not itself requiring a proxy, at least two addresses without fallback
 * with the second on port 443, and an entry in the server's proxy registry; a second address on
 * port 80 returns false.
 */
public boolean canUseAsProxy()
{
if( !this.isOnline() || this.getRequiresProxy() )
    return( false ) ;

String[] ips = this.getIPList(false) ;
if( ips.length < 2 )
    return( false ) ;

HostPort proxy = new HostPort(ips[1]);
if( proxy.getPort() != 443 )
    return( false ) ;

ClientContext server = this.getServer() ;
if( server.getProxyRegistry().findProxy(this.getUID()) == null )
    return( false ) ;

return( true ) ;
} 

}//public class PeerNodeClient
