package qnext.client.zone;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import qnext.client.live.LiveContent;
import qnext.client.server.ClientContext;
import qnext.client.server.ServerEventHandler;
import qnext.client.server.PeerThread;
import qnext.client.user.PeerNode;
import qnext.client.user.ShareSettings;
import qnext.client.user.UserAccount;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.client.user.AccountZoneList;
import qnext.services.proxy.LiveZonePanelCalls;

/**
 * The client's zones: those of the account (renamed and deleted here, the contacts that see
 * them told) and the zone panels open in the zone window, with the zone currently shown.
 */
public class ZoneManager
{
    private final ClientContext context;
    private final List links = new ArrayList();
    private final Hashtable keys = new Hashtable();
    private volatile int currentZoneId = -1;
    /** The audience load found no contact for, as { uid, zone uid }: contactAdded gives them their shares */
    private final List waiting = new ArrayList();

    public ZoneManager( ClientContext aContext )
    {
        context = aContext;
    }

    public ClientContext getContext()
    {
        return context;
    }

    /** The zones of the account in use */
    public AccountZoneList getZones()
    {
        return context.getAccountManager().getActiveAccount().getZones();
    }

    /** The tabs of the zone window, where the zone panels are shown */
    public LiveContent getTree()
    {
        return context.getLiveZoneWindow();
    }

    /** The zone shown last (-1 for none) */
    public int getCurrentZoneId()
    {
        return currentZoneId;
    }

    public void setCurrentZoneId( int aZoneId )
    {
        currentZoneId = aZoneId;
    }

    /** A zone panel was opened: it is listed and its zone becomes the current one. */
    public void addLinks( ZoneLinks aLinks )
    {
        synchronized ( links )
        {
            if ( !links.contains( aLinks ) )
                links.add( aLinks );
        }
        currentZoneId = aLinks.getZoneId();
    }

    public void removeLinks( ZoneLinks aLinks )
    {
        synchronized ( links )
        {
            links.remove( aLinks );
        }
    }

    public ZoneLinks[] getLinks()
    {
        synchronized ( links )
        {
            return (ZoneLinks[]) links.toArray( new ZoneLinks[links.size()] );
        }
    }

    /** The zone panels open now */
    public Object[] getAll()
    {
        return getLinks();
    }

    /**
     * Opens the contact's zone in the zone window (a panel already open for it is brought up, and
     * searched when aParams has a "search") and asks the contact's link for its description;
     * anActivate selects its tab.
     */
    public ZoneLinks open( int aPeerUid, int aZoneId, String aZoneName, Hashtable aParams, boolean anActivate )
    {
        ZoneLinks[] open = getLinks();
        for ( int i = 0; i < open.length; i++ )
        {
            if ( open[i].getPeerUid() == aPeerUid && open[i].getZoneId() == aZoneId )
            {
                if ( anActivate )
                    select( open[i] );
                if ( aParams != null && aParams.get( "search" ) != null )
                    ( (ZonePanel) open[i] ).search( aParams );
                return open[i];
            }
        }
        PeerNode node = context.getAccountManager().getPeerTree().findNodeByUid( aPeerUid );
        ZonePanel panel = new ZonePanel( this, aPeerUid, node == null ? "" : node.getName(), aZoneId, aZoneName, aParams );
        addLinks( panel );
        context.getLiveZoneManager().create( panel, aParams, false );
        LiveContent tabs = getTree();
        if ( tabs != null )
            tabs.addTab( panel.getTitle(), panel.getZonePanel() );
        if ( anActivate )
            select( panel );
        panel.connect();
        return panel;
    }

    public ZoneLinks openZone( int aPeerUid, int aZoneId, String aZoneName, Hashtable aParams, boolean anActivate )
    {
        return open( aPeerUid, aZoneId, aZoneName, aParams, anActivate );
    }

    private void select( ZoneLinks aLinks )
    {
        LiveContent tabs = getTree();
        if ( tabs != null && tabs.indexOfComponent( aLinks.getZonePanel() ) >= 0 )
            tabs.setSelectedComponent( aLinks.getZonePanel() );
        context.setActive( true );
        currentZoneId = aLinks.getZoneId();
    }

    public boolean rename( Zone aZone, String aName )
    {
        return renameZone( aZone, aName );
    }

    /**
     * Gives the zone a new name unless it is locked or another zone has that name; the contact
     * tree shows it, the contacts linked to this client get the new zone list and the account
     * is saved.
     */
    public boolean renameZone( Zone aZone, String aName )
    {
        if ( aZone == null || aName == null || aZone.isReadOnly() )
            return false;
        String name = aName.trim();
        if ( name.length() == 0 || !getZones().isNameAvailable( aZone.getName(), name ) )
            return false;
        aZone.setName( name );
        aZone.setChanged( true );
        context.refreshZones();
        notifyPeers();
        context.saveUserAccount();
        return true;
    }

    /**
     * Deletes the zone from the account; the flags as for updateZone, aAudience also taking the
     * zone away from the contacts and groups it was shared with.
     *
     * @return false when the account has no such zone
     */
    public boolean deleteZone( Zone aZone, boolean aAudience, boolean aCloseLinks, boolean aNotify, boolean aSave )
    {
        if ( aZone == null || !getZones().remove( aZone ) )
            return false;
        aZone.stopServices();
        int id = aZone.getUID();
        List audience = aAudience ? getAudience( id ) : new ArrayList();
        for ( int i = 0; i < audience.size(); i++ )
        {
            PeerNode node = (PeerNode) audience.get( i );
            node.zones.toggleZone( id, true );
        }
        if ( currentZoneId == id )
            currentZoneId = -1;
        changed( aZone, audience, aCloseLinks, aNotify, aSave );
        return true;
    }

    /**
     * The zone changed: the contact tree shows it again.
     *
     * @param aAudience the server is told which zones each contact of its audience sees now
     * @param aCloseLinks the links of the peers viewing it are detached (they ask again)
     * @param aNotify the contacts linked to this client get the new zone list
     * @param aSave the account is saved (and sent to the server)
     */
    public void updateZone( Zone aZone, boolean aAudience, boolean aCloseLinks, boolean aNotify, boolean aSave )
    {
        aZone.setChanged( true );
        changed( aZone, aAudience ? getAudience( aZone.getUID() ) : new ArrayList(), aCloseLinks, aNotify, aSave );
    }

    private void changed( Zone aZone, List anAudience, boolean aCloseLinks, boolean aNotify, boolean aSave )
    {
        if ( aCloseLinks )
            aZone.detachThreads();
        context.refreshZones();
        ServerEventHandler handler = context.getServerEventHandler();
        List told = new ArrayList();
        for ( int i = 0; handler != null && i < anAudience.size(); i++ )
        {
            Integer uid = Integer.valueOf( ( (PeerNode) anAudience.get( i ) ).getUID() );
            if ( uid.intValue() > 0 && !told.contains( uid ) )
            {
                told.add( uid );
                handler.updateWebZones( uid.intValue() );
            }
        }
        if ( aNotify )
            notifyPeers();
        if ( aSave )
        {
            context.saveUserAccount();
            keep();
        }
    }

    /** save, for an account that is logged on; a failure is reported */
    private void keep()
    {
        try
        {
            if ( context.getAccountManager().getActiveAccount().getId() != 0 )
                save();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * The nodes (contacts and groups) the zone is shared with; the online list's copies of the
     * contacts (made as they linked) don't count, the share editor sets the contacts' own nodes.
     */
    private List getAudience( int aZoneId )
    {
        List result = new ArrayList();
        Object[] nodes = context.getAccountManager().getPeerTree().getNodesArray();
        PeerNode online = context.getAccountManager().getPeerTree().getOnlineNode();
        for ( int i = 0; i < nodes.length; i++ )
        {
            if ( ( (PeerNode) nodes[i] ).zones.contains( aZoneId ) && ( (PeerNode) nodes[i] ).getParent() != online )
                result.add( nodes[i] );
        }
        return result;
    }

    /**
     * Brings the contacts of the node (and, with aRecursive, the nodes under it) up to date with
     * the zone's audience as set (the share editor's audience list): the server told what each
     * contact sees, the linked contacts sent the zone list and their links refreshed
     * (PeerThreadSet.updateThreads with the same flags). The links that view the version the zone
     * was edited from (Zone.getSource) view the zone instead, and are sent its description (message
     * 102); that version's services close.
     */
    public void syncZone( PeerNode aNode, Zone aZone, boolean aRecursive, boolean aForce, boolean anAllowProxied )
    {
        // the friends viewing the version the zone was edited from view it now, served with its contents
        Zone source = aZone.getSource();
        if ( source != null && source != aZone )
        {
            PeerThread[] viewers = source.detachThreads();
            source.stopServices();
            for ( int i = 0; i < viewers.length; i++ )
            {
                aZone.attachThread( viewers[i] );
                // the viewer's panel is sent the new description and starts its clients again (ZonePanel.refreshZone)
                ZoneParser.sendZoneXml( context, viewers[i], aZone.getUID(), false, 102 );
            }
        }
        List nodes = new ArrayList();
        collect( aNode, aRecursive, nodes );
        changed( aZone, nodes, false, true, true );
        aNode.threads.updateThreads( aRecursive, aForce, anAllowProxied );
    }

    /** syncZone for each of the nodes. */
    public void shareZone( Object[] aNodes, Zone aZone, boolean aRecursive, boolean aForce, boolean anAllowProxied )
    {
        for ( int i = 0; i < aNodes.length; i++ )
        {
            if ( aNodes[i] instanceof PeerNode )
                syncZone( (PeerNode) aNodes[i], aZone, aRecursive, aForce, anAllowProxied );
        }
    }

    private static void collect( PeerNode aNode, boolean aRecursive, List aNodes )
    {
        if ( !aNodes.contains( aNode ) )
            aNodes.add( aNode );
        if ( !aRecursive )
            return;
        PeerNode[] children = aNode.getChildren();
        for ( int i = 0; i < children.length; i++ )
            collect( children[i], true, aNodes );
    }

    /** Who may reach which zone (find) */
    public ZoneManager getAccessList()
    {
        return this;
    }

    /**
     * The zone of that id when the user of that uid may reach it: a zone of the account shared
     * with the user (or any zone of the account, for its own user); else null.
     */
    public Zone find( int aUid, int aZoneId )
    {
        UserAccount account = context.getAccountManager().getActiveAccount();
        if ( aUid == context.getOwnUid() )
            return account.getZones().getZone( aZoneId );
        List zones = account.getZones( aUid );
        for ( int i = 0; i < zones.size(); i++ )
        {
            if ( ( (Zone) zones.get( i ) ).getUID() == aZoneId )
                return (Zone) zones.get( i );
        }
        return null;
    }

    // ---- the zones known by key ----------------------------------------------------------------

    /** The key index of the zones (ZoneCreator registers the zones it makes) */
    public ZoneManager getKeyIndex()
    {
        return this;
    }

    public void register( String aZoneKey, int aZoneId )
    {
        keys.put( aZoneKey, Integer.valueOf( aZoneId ) );
    }

    /** The id of the zone of that key (Zone.getZoneKey), or -1 */
    public int findByKey( String aZoneKey )
    {
        Integer id = (Integer) keys.get( aZoneKey );
        return ( id == null ) ? -1 : id.intValue();
    }

    /**
     * Opens a zone from its key and id (a zone link): an id of 0 or less is looked up by the key.
     */
    public ZoneLinks launch( int aPeerUid, int aZoneId, String aZoneKey, Hashtable aParams )
    {
        int id = ( aZoneId > 0 ) ? aZoneId : findByKey( aZoneKey );
        if ( id <= 0 )
            return null;
        Zone own = ( aPeerUid == context.getOwnUid() ) ? getZones().getZone( id ) : null;
        return open( aPeerUid, id, own == null ? "" : own.getName(), aParams, true );
    }

    /** The view of the zones: shows the zone (its panel when open) as the current one */
    public ZoneManager getZoneView()
    {
        return this;
    }

    public void show( String aName, int aZoneId )
    {
        currentZoneId = aZoneId;
        ZoneLinks[] open = getLinks();
        for ( int i = 0; i < open.length; i++ )
        {
            if ( open[i].getZoneId() == aZoneId )
            {
                select( open[i] );
                return;
            }
        }
    }

    /** Sends the zone list to every contact linked to this client. */
    public void notifyPeers()
    {
        PeerThread[] list = PeerThread.getLinks();
        for ( int i = 0; i < list.length; i++ )
        {
            if ( list[i].getContext() == context && list[i].isConnected() )
                list[i].sendZoneList();
        }
    }

    /** Closes a zone panel and takes it out of the zone window. */
    public void closeLinks( ZoneLinks aLinks )
    {
        removeLinks( aLinks );
        context.getLiveZoneManager().close( aLinks, true );
    }

    /** The file the account's shares are kept in, in its data folder */
    private static File getZoneFile( UserAccount anAccount )
    {
        return new File( ClientContext.getDataDirectory() + anAccount.getId(), "zones.properties" );
    }

    /**
     * Writes the account's persistent zones (ShareSettings.isPersistent), their services and the
     * nodes they are shared with to its zone file, which load reads back.
     */
    public void save() throws IOException
    {
        UserAccount account = context.getAccountManager().getActiveAccount();
        Properties p = new Properties();
        Zone[] zones = getZones().getZones();
        for ( int i = 0, n = 0; i < zones.length; i++ )
        {
            Zone z = zones[i];
            ShareSettings s = z.getShareSettings();
            if ( !s.isPersistent() || z.isTemporary() )
                continue;
            String k = "zone." + n++ + ".";
            StringBuffer audience = new StringBuffer();
            List nodes = getAudience( z.getUID() );
            for ( int j = 0; j < nodes.size(); j++ )
                audience.append( ( (PeerNode) nodes.get( j ) ).getUID() ).append( ' ' );
            String[] values = { "" + z.getUID(), z.getName(), z.getHash(), "" + z.isWebShared(), "" + z.isPublished(),
                "" + z.isShared(), s.getDescription(), s.getTags(), "" + s.isSearchActive(), "" + s.isContentSearchable(),
                "" + s.isPublic(), audience.toString().trim(), "" + z.getServiceCount() };
            for ( int j = 0; j < values.length; j++ )
                p.setProperty( k + ZONE_KEYS[j], values[j] );
            for ( int j = 0; j < z.getServiceCount(); j++ )
            {
                ZoneInstance si = z.getService( j );
                Rectangle b = si.getAnchor();
                values = new String[] { si.getServiceName(), si.getServiceClass(), si.getServiceVersion(), "" + si.getLockPolicy(),
                    si.getLaunchData(), si.getSessionData(), b.x + " " + b.y + " " + b.width + " " + b.height + " " + si.getWidth()
                    + " " + si.getHeight(), "" + si.getServiceResource() };
                for ( int v = 0; v < values.length; v++ )
                    p.setProperty( k + j + "." + INSTANCE_KEYS[v], values[v] );
            }
        }
        File file = getZoneFile( account );
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream( file );
        try
        {
            p.store( out, "The shares of " + account.getUsername() );
        }
        finally
        {
            out.close();
        }
    }

    private static final String[] ZONE_KEYS = { "uid", "name", "hash", "web", "published", "shared", "description", "tags",
        "search", "contentSearch", "public", "audience", "services" };

    private static final String[] INSTANCE_KEYS = { "name", "class", "version", "lock", "launch", "session", "layout", "resource" };

    /**
     * Reads the shares save wrote into the account in use (a share of the same uid is replaced)
     * and shares them again with the nodes of their audience found in the peer tree.
     */
    public void load() throws IOException
    {
        UserAccount account = context.getAccountManager().getActiveAccount();
        waiting.clear();
        File file = getZoneFile( account );
        if ( !file.isFile() )
            return;
        Properties p = new Properties();
        InputStream in = new FileInputStream( file );
        try
        {
            p.load( in );
        }
        finally
        {
            in.close();
        }
        for ( int n = 0; p.getProperty( "zone." + n + ".uid" ) != null; n++ )
        {
            String k = "zone." + n + ".";
            Zone z = new Zone( context );
            z.setUID( Integer.parseInt( p.getProperty( k + "uid" ) ) );
            z.setName( p.getProperty( k + "name" ) );
            z.setHash( p.getProperty( k + "hash" ) );
            z.setShareMode( Boolean.parseBoolean( p.getProperty( k + "web" ) ) );
            z.setPublished( Boolean.parseBoolean( p.getProperty( k + "published" ) ) );
            z.setShared( Boolean.parseBoolean( p.getProperty( k + "shared" ) ) );
            ShareSettings s = z.getShareSettings();
            s.setDescription( p.getProperty( k + "description" ) );
            s.setTags( p.getProperty( k + "tags" ) );
            s.setSearchActive( Boolean.parseBoolean( p.getProperty( k + "search" ) ) );
            s.setContentSearchable( Boolean.parseBoolean( p.getProperty( k + "contentSearch" ) ) );
            s.setPublic( Boolean.parseBoolean( p.getProperty( k + "public" ) ) );
            for ( int j = 0, count = Integer.parseInt( p.getProperty( k + "services" ) ); j < count; j++ )
            {
                String ik = k + j + ".";
                ZoneInstance si = new ZoneInstance( context, z );
                si.setServiceName( p.getProperty( ik + "name" ) );
                si.setServiceClass( p.getProperty( ik + "class" ) );
                si.setServiceVersion( p.getProperty( ik + "version" ) );
                si.setLockPolicy( Integer.parseInt( p.getProperty( ik + "lock" ) ) );
                si.setLaunchData( p.getProperty( ik + "launch" ) );
                si.setSessionData( p.getProperty( ik + "session" ) );
                String[] layout = p.getProperty( ik + "layout" ).split( " " );
                si.setBounds( new Rectangle( Integer.parseInt( layout[0] ), Integer.parseInt( layout[1] ),
                    Integer.parseInt( layout[2] ), Integer.parseInt( layout[3] ) ) );
                si.setWidth( Integer.parseInt( layout[4] ) );
                si.setHeight( Integer.parseInt( layout[5] ) );
                si.setServiceResource( Integer.parseInt( p.getProperty( ik + "resource" ) ) );
                z.addInstance( si );
            }
            z.commit();
            getZones().add( z );
            String[] audience = p.getProperty( k + "audience" ).split( " " );
            for ( int j = 0; j < audience.length && audience[j].length() > 0; j++ )
            {
                ArrayList nodes = account.getPeerTree().findNodesByUid( Integer.parseInt( audience[j] ) );
                if ( nodes.isEmpty() )
                    waiting.add( new int[] { Integer.parseInt( audience[j] ), z.getUID() } );
                for ( int i = 0; i < nodes.size(); i++ )
                    ( (PeerNode) nodes.get( i ) ).zones.addZone( z.getUID(), false );
            }
            changed( z, getAudience( z.getUID() ), false, false, false );
        }
    }

    /**
     * A contact came into the contact list (as the server sends it after log-on, once load has run):
     * it is given the loaded shares whose audience it is in.
     */
    public void contactAdded( int aUid )
    {
        ArrayList nodes = context.getAccountManager().getPeerTree().findNodesByUid( aUid );
        for ( int i = waiting.size() - 1; i >= 0 && !nodes.isEmpty(); i-- )
        {
            int[] w = (int[]) waiting.get( i );
            if ( w[0] != aUid )
                continue;
            waiting.remove( i );
            Zone z = getZones().getZone( w[1] );
            if ( z == null )
                continue;
            for ( int j = 0; j < nodes.size(); j++ )
                ( (PeerNode) nodes.get( j ) ).zones.addZone( w[1], false );
            changed( z, nodes, false, true, false );
        }
    }

    /**
     * Keeps the account's shares (save), then closes every zone panel and the services the zones
     * started, as the client shuts down.
     */
    public void shutdown()
    {
        keep();
        Zone[] own = getZones().getZones();
        for ( int i = 0; i < own.length; i++ )
            own[i].stopServices();
        ZoneLinks[] open = getLinks();
        for ( int i = 0; i < open.length; i++ )
        {
            try
            {
                removeLinks( open[i] );
                LiveZonePanelCalls.closePanel( open[i] );
            }
            catch ( RuntimeException e )
            {
                e.printStackTrace();
            }
        }
        currentZoneId = -1;
    }
}
