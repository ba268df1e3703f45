/*
 * Models one entry of the contact tree: a node with a parent, a synchronized child list and a
 * mirrored Swing tree node, plus attribute bit flags that decide what it may hold. Membership
 * changes go through addChild and removeChild, which keep the GenericTreeModel, the PeerTree
 * context and the zone registry in step. Attached nodes share one PeerInfo per UID through the
 * registry, reference-counted in setParent and changeUID, so the same contact under several groups
 * shows the same name and location. Group nodes all carry one UID and are told apart by name.
 */
package qnext.client.user;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.GenericTreeModel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.server.ClientContext;

public class PeerNode implements Comparable
{

/**
 * Node location types
 */

public static final int LOCATION_STANDARD = 0;
public static final int LOCATION_WEB = 1;
public static final int LOCATION_MOBILE = 2;
public static final int LOCATION_MULTI = 4;

/**
 * Node attributes
 * ALLOWCHILDREN: Node can have children.
 */

public static final int ISROOT = 1;
/**
 * Attribute flags are distinct powers of two combined with |; ALLOWCHILDREN | HIDDEN, for example,
 * is 1026.
 */
public static final int ALLOWCHILDREN = 2;
public static final int ALLOWPEERZONESHARE = 4;
public static final int ALLOWBROWSERZONESHARE = 8;
public static final int ALLOWEXTERNALPEERZONES = 16;

public static final int BLOCKDELETE = 32;
public static final int ADDED_AS_PROXY = 64;
public static final int DO_NOT_PERSIST_CHILDREN = 128;
public static final int EIM_MARKED_AS_ROOT = 256;

public static final int PROTOCOL_GROUP = 512;

public static final int HIDDEN = 1024;

protected static final String ONLINE_HILITE_SOUND = "Online Hilite";

/**
 * Swing counterpart holding this PeerNode as its user object; every model call here passes it
 * rather than the PeerNode.
 */
private DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this);
private PeerNode parent = null;

protected PeerTree context;
/**
 * The find and child methods also lock this node, so their index loops do not interleave with
 * addChild or removeChild on the same node.
 */
protected List children = Collections.synchronizedList(new ArrayList());

private int attributes = 0;

private boolean staticFlag=false;

public EventList event = new EventList(this);
public ZoneList zones = new ZoneList(this);
public PeerThreadSet threads = new PeerThreadSet(this);

private long lastEventTime = 0;
/**
 * Starts at construction time, so a node never marked online reports its creation time.
 */
private long lastOnline = System.currentTimeMillis();
/**
 * Non-null only during the highlight window opened by startOnlineHilite; isOnlineHilite depends on
 * that.
 */
private Timer onlineHiliteTimer = null;
 
/**
 * Replaced in setParent and changeUID: while attached it is the registry's shared instance for
 * this UID, otherwise this node's own.
 */
private PeerInfo info;
private String name = "";

private long created = System.currentTimeMillis();

private boolean existsOnServer = false;
private boolean editOnInsert = true ;
private boolean showAlways = false ;

private String protocolID = null ;

public PeerNode(PeerTree context, String name, int uid, int attributes)
{
    // createInfo is overridable so subclasses supply their own PeerInfo type; it runs before
    // subclass field initialisers.
    info = this.createInfo(name,uid) ;
    this.attributes = attributes ;
    this.context = context ;

    // setName also notifies the tree model, so the context must already provide one.
    if( this.isGroup() )
        this.setName(name) ;
}

public String toString()
{
    return getName() ;
}

public String debugString()
{
    return( "node name(" + getName() + ") UID(" + this.getUID() + ")") ;
}

public long getCreated()
{
    return( this.created ) ;
}

public PeerNode copy()
{
    return( null ) ;
}

public String getUniqueID()
{
    return( null ) ;
}

private void collectDescendants(ArrayList list, ArrayList uids)
{
    // Only the first node met per UID is listed; because all groups share UID -103, only the first
    // group reached appears, yet the walk still descends into every group's children.
    if( !uids.contains(this.getUID() ) )
    {
        uids.add( (this.getUID())) ;
        list.add( this ) ;
    }

    // getChildren ignores ALLOWCHILDREN, so this walk sees every stored child.
    PeerNode[] value = this.getChildren() ;
    for( int index = 0; index < value.length; index++ )
		value[index].collectDescendants(list, uids) ;
}

/**
 * Depth first, this node first: a root with child A(5) and group G holding B(5) gives [root, A,
 * G], B dropped as a second UID 5.
 */
public PeerNode[] getDescendents()
{
    ArrayList list = new ArrayList() ;
    collectDescendants(list, new ArrayList()) ;

    PeerNode[] descendents = new PeerNode[list.size()] ;
    list.toArray(descendents) ;
    return descendents ;
}

protected PeerInfo createInfo(String name, int uid)
{
    return( new PeerInfo(name, uid) ) ;
}

protected PeerInfo getInfo()
{
    return( info ) ;
}

public long getLastEventTime()
{
    return( this.lastEventTime ) ;
}

public void setLastEventTime(long value)
{
    lastEventTime = value ;
}

/**
 * Orders by toString ignoring case, so "bob" sorts after "Alice"; o must be non-null.
 */
public int compareTo(Object o)
{
    return toString().toLowerCase().compareTo(o.toString().toLowerCase()) ;
}

protected ClientContext getServer()
{
    return( context.getServerConnection() ) ;
}

public boolean isProtocolGroup()
{
    return( (this.attributes & PROTOCOL_GROUP) != 0 ) ;
}

public boolean isVisible()
{
    return( (this.attributes & HIDDEN) == 0 ) ;
}

public void setVisible(boolean value)
{
    // HIDDEN is subtracted only when set, because subtracting an unset bit would change other
    // flags: 2 - 1024 gives -1022.
    if( !value )
        this.attributes |= HIDDEN ;
    else if( !this.isVisible() )
        this.attributes -= HIDDEN ;
}

/**
 * Reads only the ISROOT flag; a node without it answers true even before addChild has given it a
 * parent.
 */
public boolean hasParent()
{
	return (attributes & ISROOT) == 0 ;
}

public boolean isPersistChildren()
{
	return (attributes & DO_NOT_PERSIST_CHILDREN) == 0 ; 
}

public boolean isAddedAsProxy()
{
    return( (this.attributes & ADDED_AS_PROXY) != 0 ) ;
}

public boolean allowsChildren()
{
	return (attributes & ALLOWCHILDREN) != 0 ;
}

public boolean allowsPeerZoneShare()
{
	return (attributes & ALLOWPEERZONESHARE) != 0 ;
}

public boolean allowsBrowserZoneShare()
{
	return (attributes & ALLOWBROWSERZONESHARE) != 0 ;
}

public boolean allowsExternalPeerZones()
{
	return ( (attributes & ALLOWEXTERNALPEERZONES) != 0) ;
}

public boolean isMulti()
    {
    return( this.getInfo().getLocation() == LOCATION_MULTI ) ;
}

public boolean isWebClient()
    {
    return( this.getInfo().getLocation() == LOCATION_WEB ) ;
}

public boolean isMobileClient()
{
    return( this.getInfo().getLocation() == LOCATION_MOBILE ) ;
}

public String getProtocolID()
{
    return( protocolID ) ;
}

public void setProtocolID( String protocolID )
    {
    this.protocolID = protocolID ;
}

public boolean hasDirectConnection()
{
    return( this.getInfo().getLocation() == LOCATION_STANDARD
	|| this.getInfo().getLocation() == LOCATION_MULTI ) ;
}

public boolean useP2P()
    {
    return( false ) ;
    }

/**
 * Web and mobile locations count as online with no further check; standard and multi locations
 * need a live thread.
 */
public boolean isOnline()
{
    if( !this.hasDirectConnection() )
        return( true ) ;

    return( threads.hasLiveThread() ) ;
}

public boolean existsOnServer()
{
    return this.existsOnServer;
}
public void setExistsOnServer( boolean value )
{
    this.existsOnServer = value ;
}

public boolean isEditOnInsert() {
    return editOnInsert;
}

public void setEditOnInsert(boolean editOnInsert) {
    this.editOnInsert = editOnInsert;
}

public boolean isShowAlways()
{
    return( this.showAlways ) ;
}
public void setShowAlways( boolean value )
{
    this.showAlways = value ;
}

/**
 * Returns this node if it is a container, else the nearest ancestor that is a container or whose
 * UID equals type, or null at the top; getContainer() passes 0, so an ancestor with UID 0 also
 * matches.
 */
public PeerNode getContainer(int type)
{
    if( this.isContainer() )
        return( this ) ;

	PeerNode parent = getParent() ;
	while( parent != null )
	{
		if( parent.isContainer() || parent.getUID() == type )
			return( parent ) ;

		parent = parent.getParent() ;
	}//while( parent != null )

    return( null ) ;
}

public PeerNode getContainer()
{
    return( this.getContainer(0) ) ;
}

public PeerNode getGroup()
{
    if( this.isGroup() )
        return( this ) ;

    PeerNode parent = this.getParent() ;
    while( parent != null )
    {
        if( parent.isGroup() )
            return( parent ) ;

        parent = parent.getParent() ;
    }//while( parent != null )

    return( null ) ;
}
    
/**
 * A node counts as its own ancestor.
 */
public boolean isAncestor(PeerNode ancestor)
{
	if( this == ancestor )
		return( true ) ;

	PeerNode parent = getParent() ;
	while( parent != null )
	{
		if( parent == ancestor )
			return( true ) ;

		parent = parent.getParent() ;
	}//while( parent != null )

    return( false ) ;
}

// every group node carries the UID -103
public boolean isGroup()
    {
    return( this.getUID() == -103 ) ;
}

public boolean isContainer()
    {
    return( this.getUID() == -110 ) ;
}

public int getAttributes()
	{
	return attributes ;
	}

public void setAttributes(int attributes)
	{
	this.attributes = attributes ;
	}

public boolean getStatic()
	{
	return( this.staticFlag ) ;
	}

public void setStatic(boolean value)
	{
	this.staticFlag = value ;
	}

public boolean isPeerClient()
	{
	return( false ) ;
	}

public boolean isEmailClient()
	{
	return( false ) ;
	}

public boolean isExternalClient()
	{
	return( false ) ;
	}

public boolean isExternalProtocol()
	{
	return( false ) ;
	}

public boolean isEmailContainer()
    {
    return( false ) ;
    }

public boolean isQnextProtocol()
    {
    return( this.getUID() == -110 ) ;
    }

public boolean isKnownPeer()
    {
    return( this.getInfo().isKnown() ) ;
    }

public void setKnownPeer(boolean value)
    {
    this.getInfo().setKnown(value) ;
}

public long getLastOnline()
    {
    return( lastOnline ) ;
}

protected void setLastOnline(long value)
    {
    lastOnline = value ;
}

/**
 * True only while the highlight timer runs, the node is online and the account has online
 * highlighting turned on.
 */
public boolean isOnlineHilite()
    {
    if( (onlineHiliteTimer == null) || !isOnline() )
        return( false ) ;

    return( this.getServer().getAccountManager().getAccount().isHiliteOnline() ) ;
}

/**
 * Returns at once while a highlight runs, so repeated calls neither restart the timer nor replay
 * the sound.
 */
protected void startOnlineHilite()
{
    if( this.onlineHiliteTimer != null )
        return ;

	AbstractAction action = new AbstractAction()
    	{
		public void actionPerformed(ActionEvent e)
        	{
			// The Swing timer fires on the event thread after 60000 ms; stopping and clearing it
			// after the first firing ends the highlight, lets a later call start a new one, and
			// nodeChanged repaints the row.
			onlineHiliteTimer.stop() ;
			onlineHiliteTimer = null ;
     
			getModel().nodeChanged(treeNode);
        	}//public void actionPerformed(ActionEvent e)
    } ;

    onlineHiliteTimer = new Timer(60000, action) ;
    onlineHiliteTimer.start() ;

    if( !ClientContext.isSoundMuted() )
        SoundEffects.play(ONLINE_HILITE_SOUND) ;

    getModel().nodeChanged(treeNode);

    NodeEvent event = new NodeEvent(null, this.getUID()) ;
    event.setNotificationType(1) ;

    this.getServer().nodeEvents.postEvent(event) ;
}

/**
 * Returns 0 when there is no server, when the node is not a peer client or lacks a direct
 * connection, or when its IP is still unset; otherwise the server's resolveLocation result. The IP
 * is fetched from the server only while a live thread exists.
 */
public int isLocal()
    {
    ClientContext server = this.getServer() ;
    if( server == null )
        return( 0 ) ;

    if( !this.isPeerClient() || !this.hasDirectConnection() )
        return( 0 ) ;

    PeerNodeClient client = (PeerNodeClient)this ;
    if( client.threads.hasLiveThread() && !client.isIPSet() )
        client.refreshIP(server) ;

    if( !client.isIPSet() )
        return( 0 ) ;

    return( server.resolveLocation(client) ) ;
}

/**
 * Groups keep their name in this node because all of them carry UID -103 and setParent shares
 * PeerInfo by UID; stored in the info, one name would serve every attached group.
 */
public String getName()
    {
    if( this.isGroup() )
	return( name ) ;

    return( this.getInfo().getName() ) ;
}

public void setName(String value)
{
    if( this.isGroup() )
        name = value ;
    else
	this.getInfo().setName(value) ;

    this.getModel().nodeChanged(this.treeNode) ;
}

public String getAccountName()
    {
    return( this.getInfo().getAccountName() ) ;
}

public void setAccountName(String value)
    {
    this.getInfo().setAccountName(value) ;
}

public PeerNode getParent()
{
    return parent ;
}

/**
 * Attaching a parentless node adopts the info registered for its UID, first registering its own or
 * merging its own into the existing one, and adds a reference. Detaching keeps the info from
 * share() as its own, releases the shared one and unregisters the UID when no references remain.
 * Moving between two parents leaves the info untouched.
 */
private void setParent(PeerNode value)
{
    if( this.parent == value )
        return ;

    if( value == null )
        {
        // share() is called before release(), while this node still holds its reference.
        PeerInfo rootInfo = this.info.share() ;
        this.info.release() ;
        if( this.info.getRefCount() == 0 )
		{
	    	context.getZoneRegistry().removeInfo(this.getUID()) ;
		}//if( this.info.getRefCount() == 0 )

	this.info = rootInfo ;
    }//if( value == null )
    else if( this.parent == null )
	{
	PeerInfo sharedInfo = context.getZoneRegistry().findInfo(this.getUID()) ;
	if( sharedInfo == null )
	    {
	    sharedInfo = this.info ;
	context.getZoneRegistry().putInfo(this.getUID(), sharedInfo) ;
	}//if( sharedInfo == null )
    else
	    sharedInfo.merge(this.info) ;

	this.info = sharedInfo ;
	this.info.addRef() ;
	}//else if( this.parent == null )

    this.parent = value ;
}

public int getUID()
    {
    return( this.getInfo().getUID() ) ;
}

/**
 * An attached node releases its shared info as on detach; a detached node just unregisters the old
 * UID. It then adopts any info registered under uid, or renumbers and registers its own; only an
 * attached node adds a reference. For example, attached node 7 moving to unused 9 renumbers its
 * private info to 9 and registers it.
 */
public void changeUID(int uid)
    {
    if( this.parent != null )
	{
	PeerInfo ownInfo = this.info.share() ;
	this.info.release() ;
	if( this.info.getRefCount() == 0 )
	    context.getZoneRegistry().removeInfo(this.getUID()) ;
	this.info = ownInfo ;
	}//if( this.parent != null )
    else
    context.getZoneRegistry().removeInfo(this.getUID()) ;
    PeerInfo sharedInfo = context.getZoneRegistry().findInfo(uid) ;

    if( sharedInfo == null )
	{
	this.getInfo().setUID(uid) ;
context.getZoneRegistry().putInfo(uid, this.getInfo()) ;
}//if( sharedInfo == null )
else
    this.info = sharedInfo ;

    if( this.parent != null )
	this.info.addRef() ;
}

/**
 * Assigns a UID only to a node still at 0; any other UID is left as is.
 */
public void setUID(int value)
    {
    if( this.getUID() == 0 )
	this.changeUID(value) ;
}

public DefaultMutableTreeNode getNode()
    {
    return( treeNode ) ;
}

public GenericTreeModel getModel()
    {
    return( this.context.getTreeModel() ) ;
}

public synchronized PeerNode[] findGroups()
{
    ArrayList list = new ArrayList() ;
    for( int index = 0; index < children.size(); index++ )
    {
        PeerNode groupNode = (PeerNode)children.get(index) ;
        if( groupNode.isGroup() )
            list.add(groupNode) ;
    }//for( int index = 0; index < children.size(); index++ )

    PeerNode[] groupNodes = new PeerNode[list.size()] ;
    list.toArray(groupNodes) ;
    return( groupNodes ) ;
}

public PeerNode findGroup(String groupName)
{
    return( this.findGroup(groupName, false) ) ;
}
    
/**
 * Searches only direct children that are groups and returns the first match or null; the default
 * ignores case, so findGroup("friends") finds "Friends".
 */
public synchronized PeerNode findGroup(String groupName, boolean matchCase)
    {
    for( int index = 0; index < children.size(); index++ )
    {
	PeerNode node = (PeerNode)children.get(index) ;
	if( node.isGroup() )
	    {
	    if( matchCase )
            {
		if( groupName.equals(node.getName()) )
		    return( node ) ;
	}//if( matchCase )
	else
	    {
		if( groupName.equalsIgnoreCase(node.getName()) )
		    return( node ) ;
	}//else
	}//if( node.isGroup() )
}//for( int index = 0; index < children.size(); index++ )

    return( null ) ;
}

/**
 * Direct children only; a child counts when EmailClientNode.isEmailID accepts its UID, and
 * addresses must match exactly, case included.
 */
public synchronized EmailClientNode findEmailContact(String emailAddress)
{
    for( int index = 0; index < children.size(); index++ )
{
	PeerNode node = (PeerNode)children.get(index) ;
	if( EmailClientNode.isEmailID(node.getUID()) )
	{
	    EmailClientNode contactNode = (EmailClientNode)node ;
	    if( emailAddress.equals(contactNode.getEmailAddress()) )
	        return( contactNode ) ;
	}//if( EmailClientNode.isEmailID(node.getUID()) )
    }//for( int index = 0; index < children.size(); index++ )

    return( null ) ;
}

public synchronized PeerNode findChild(int UID)
{
    for( int index = 0; index < children.size(); index++ )
	{
	    PeerNode node = (PeerNode)children.get(index) ;
	if( node.getUID() == UID )
		return( node ) ;
}//for( int index = 0; index < children.size(); index++ )

    return( null ) ;
}

/**
 * This node or the first node below it (depth first) with the UID, or null.
 */
public synchronized PeerNode findNode(int UID)
{
    if( getUID() == UID )
        return( this ) ;
    for( int index = 0; index < children.size(); index++ )
    {
        PeerNode node = ((PeerNode)children.get(index)).findNode(UID) ;
        if( node != null )
            return( node ) ;
    }
    return( null ) ;
}

/**
 * Groups share UID -103, so for that UID the name selects the group; other UIDs ignore name.
 */
public synchronized PeerNode findChild(int UID, String name)
{
	if( UID == -103 )
	    return( findGroup(name) ) ;

	return( findChild(UID) ) ;
}

/**
 * Without ALLOWCHILDREN the node reports no children, and getChildAt and indexOf answer null and
 * -1, whatever the list holds.
 */
public synchronized int getChildCount()
	{
	if( !allowsChildren() )
		return( 0 ) ;

	return( children.size() ) ;
	}

public synchronized PeerNode getChildAt(int index)
	{
	if( !allowsChildren() )
		return( null ) ;
		
	return( (PeerNode)children.get(index) ) ;
	}

public synchronized int indexOf(PeerNode node)
	{
	if( !allowsChildren() )
		return( -1 ) ;

	return( children.indexOf(node) ) ;
	}

/**
 * Unlike getChildCount this ignores ALLOWCHILDREN and returns a snapshot of the list.
 */
public synchronized PeerNode[] getChildren()
	{
	if( children == null )
		return( new PeerNode[0] ) ;

	PeerNode[] array = new PeerNode[children.size()] ;
        return( (PeerNode[])children.toArray(array) ) ;
	}

/**
 * Rejects the node when ALLOWCHILDREN is clear, when a group of the same name exists (case
 * ignored), or when a non-group's UID is already a child's UID, unless this node's UID is -109.
 */
protected synchronized boolean addChild(PeerNode newNode)
    {
    if( !allowsChildren() )
	    {
	    return( false ) ;
	    }
    
    if( newNode.isGroup() )
	{
	    if( findGroup(newNode.getName()) != null )
		    {
		    System.out.println("Blocked attempt to add duplicate group node: " + newNode + " to " + this) ;
		    return( false ) ;
		}//if( findGroup(newNode.getName()) != null )
	}
	else
	{
	    // the node with UID -109 accepts duplicate UIDs
	    if( findChild(newNode.getUID()) != null && this.getUID() != -109 )
		{
		System.out.println("Blocked attempt to add duplicate node: " + newNode + "(" + newNode.getUID() + ")" + " to " + this) ;
		return( false ) ;
		}//if( findChild(newNode.getUID()) ) != null
	}//else

    // Runs first so the node holds the registry's shared info before it is shown or registered.
    newNode.setParent(this) ;
    // Inserting at children.size() before children.add gives the Swing node the same index the
    // list entry will get.
    getModel().insertNodeInto(newNode.getNode(), this.getNode(), children.size()) ;

    // Looked up before context.addNode registers the new node, so this is the node the context
    // already returns for the UID, whose events the new node copies.
    PeerNode eventsNode = this.context.findNodeByUid(newNode.getUID()) ;
    if( eventsNode != null )
	{
	for( int index = 0; index < eventsNode.event.size() ; index++ )
	    newNode.event.add(eventsNode.event.get(index)) ;
	}//if( eventsNode != null )
    
    context.addNode(newNode) ;
    
    return children.add(newNode) ;
}

/**
 * Removes the subtree bottom-up: each descendant is taken out of the model, has its events cleared
 * and drops its shared info. Children of nodes without ALLOWCHILDREN are not walked, because
 * getChildCount reports 0. Returns false, changing nothing, for a node this one no longer holds:
 * one that another thread took out meanwhile (two links of a visitor closing at once each find
 * its node by uid and detach it), which has no place in the model any more.
 */
protected synchronized boolean removeChild(PeerNode removeNode, boolean closeThreads)
    {
    if( !children.contains(removeNode) )
	return( false ) ;

    // Each recursive call removes index 0 from removeNode's list, so the loop advances until the
    // count reaches 0.
    while( removeNode.getChildCount() > 0 )
	{
	PeerNode child = removeNode.getChildAt(0) ;
	removeNode.removeChild(child, closeThreads) ;
	}//while( removeNode.getChildCount() > 0 )
    
    // The Swing node leaves the model before setParent(null) releases the shared info, and the
    // context forgets the node before it leaves the list.
    getModel().removeNodeFromParent(removeNode.treeNode) ;
    removeNode.event.clear() ;
    removeNode.event.flush() ;
    removeNode.setParent(null) ;

    context.removeNode(removeNode) ;
    
    children.remove(removeNode) ;
    if( closeThreads )
	removeNode.threads.updateThreads(false, false, true) ;
	// Runs whether or not closeThreads is set.
	context.updateKnownPeers(removeNode.getUID()) ;

    return( true ) ;
}

protected Object[] getThreadObjects()
	{
	return( threads.getThreadsArray() ) ;
	}
}//public class PeerNode
