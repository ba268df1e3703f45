package qnext.client.user;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import qnext.client.server.ClientContext;
import qnext.client.server.PeerThread;

/**
 * A zone (share) of the user: a named place that holds one or more service instances (the
 * primary one first), its share settings, the invitations sent for it and who owns it. Peers
 * that view the zone are attached to it by their connection threads.
 */
public class Zone
{
    private static final SecureRandom random = new SecureRandom();
    private static int lastUid = (int) ( ( System.currentTimeMillis() / 1000 ) & 0x3fffffff );

    private final ClientContext context;
    private final List instances = new ArrayList();
    private final List threads = new ArrayList();
    private final ShareSettings settings = new ShareSettings();
    private final InvitationList invites = new InvitationList();
    private int uid;
    private int owner;
    private String name = "";
    private String folder = "";
    private String hash;
    private Zone source = null;
    private boolean changed;
    private boolean temporary;
    private boolean instanced;
    private boolean hidden;
    private boolean published;
    private boolean shared;
    private boolean webShared;
    private boolean locked;
    private boolean active;

    /**
     * A new zone of the local user, with a uid of its own and a new hash for its web address.
     */
    public Zone( ClientContext aContext )
    {
        context = aContext;
        synchronized ( Zone.class )
        {
            uid = ++lastUid;
        }
        owner = aContext.getOwnUid();
        hash = newHash();
    }

    /** The key a zone is known by in invitations: its owner and its uid */
    public static String buildKey( int aOwnerUid, int aZoneUid )
    {
        return aOwnerUid + ":" + aZoneUid;
    }

    private static String newHash()
    {
        byte[] bytes = new byte[8];
        random.nextBytes( bytes );
        StringBuffer buffer = new StringBuffer();
        for ( int i = 0; i < bytes.length; i++ )
            buffer.append( Integer.toHexString( ( bytes[i] & 0xff ) | 0x100 ).substring( 1 ) );
        return buffer.toString();
    }

    public ClientContext getClientContext()
    { return context; }

    // ---- identity ------------------------------------------------------------------------------

    public synchronized int getUID()
    { return uid; }

    public int getId()
    { return getUID(); }

    public int getID()
    { return getUID(); }

    public int getZoneID()
    { return getUID(); }

    public int getZoneId()
    { return getUID(); }

    /** The number the contact tree nodes list the zone by */
    public int getCipher()
    { return getUID(); }

    public synchronized void setUID( int aUid )
    { uid = aUid; }

    public synchronized String getName()
    { return name; }

    public String getZoneName()
    { return getName(); }

    public String getTitle()
    { return getName(); }

    public synchronized void setName( String aName )
    { name = ( aName == null ) ? "" : aName; }

    /** The uid of the user the zone belongs to */
    public synchronized int getOwner()
    { return owner; }

    public synchronized void setOwner( int aOwner )
    { owner = aOwner; }

    public String getZoneKey()
    { return buildKey( getOwner(), getUID() ); }

    public String getKey()
    { return getZoneKey(); }

    /** The secret part of the zone's web address */
    public synchronized String getHash()
    { return hash; }

    public String getWebHash()
    { return getHash(); }

    /** The zone this one was made from when a share was edited, or null */
    /** The hash of a zone as its owner described it (a zone of a contact) */
    public synchronized void setHash( String aHash )
    { hash = aHash; }

    public synchronized Zone getSource()
    { return source; }

    public synchronized void setSource( Zone aSource )
    { source = aSource; }

    public synchronized String getFolder()
    { return folder; }

    public synchronized void setFolder( String aFolder )
    { folder = ( aFolder == null ) ? "" : aFolder; }

    // ---- settings ------------------------------------------------------------------------------

    public ShareSettings getShareSettings()
    { return settings; }

    public ShareSettings getSettings()
    { return settings; }

    public ShareSettings getDescription()
    { return settings; }

    public InvitationList getInvites()
    { return invites; }

    public InvitationList getInvitations()
    { return invites; }

    public synchronized boolean isChanged()
    { return changed; }

    public synchronized void setChanged( boolean aChanged )
    { changed = aChanged; }

    /** A temporary zone (of a game or application started with a contact) is not saved */
    public synchronized boolean isTemporary()
    { return temporary; }

    public synchronized void setTemporary( boolean aTemporary )
    { temporary = aTemporary; }

    public synchronized void setInstanced( boolean aInstanced )
    { instanced = aInstanced; }

    public synchronized boolean isHidden()
    { return hidden; }

    public synchronized void setHidden( boolean aHidden )
    { hidden = aHidden; }

    public synchronized boolean isPublished()
    { return published; }

    public synchronized void setPublished( boolean aPublished )
    { published = aPublished; }

    public synchronized boolean isShared()
    { return shared; }

    public synchronized void setShared( boolean aShared )
    { shared = aShared; }

    /** Whether the zone can be viewed on the web as well */
    public synchronized boolean isWebShared()
    { return webShared; }

    public synchronized void setShareMode( boolean aWeb )
    { webShared = aWeb; }

    public synchronized int getWeb()
    { return webShared ? 1 : 0; }

    /** A locked zone can be neither renamed nor edited */
    public synchronized boolean isLocked()
    { return locked; }

    public synchronized void setLocked( boolean aLocked )
    { locked = aLocked; }

    public boolean isReadOnly()
    { return isLocked(); }

    public synchronized boolean isActive()
    { return active; }

    // ---- instances -----------------------------------------------------------------------------

    public synchronized void addInstance( ZoneInstance aInstance )
    {
        if ( !instances.contains( aInstance ) )
            instances.add( aInstance );
        changed = true;
    }

    /** Takes every service instance out (before the zone is described again) */
    public synchronized void clearInstances()
    {
        instances.clear();
        changed = true;
    }

    public synchronized int getServiceCount()
    { return instances.size(); }

    public synchronized ZoneInstance getService( int aIndex )
    { return (ZoneInstance) instances.get( aIndex ); }

    /**
     * The instance of the zone: the first whose service is loaded in the client; when none is
     * loaded, the first (primary) instance if aPrimary, else null. Null for a zone without
     * instances.
     */
    public synchronized ZoneInstance getInstance( ClientContext aContext, boolean aPrimary )
    {
        for ( int i = 0; i < instances.size(); i++ )
        {
            ZoneInstance instance = (ZoneInstance) instances.get( i );
            if ( aContext.getServices().getService( instance.getServiceName() ) != null )
                return instance;
        }
        return ( aPrimary && !instances.isEmpty() ) ? (ZoneInstance) instances.get( 0 ) : null;
    }

    public ZoneInstance findInstance( ClientContext aContext, boolean aPrimary )
    { return getInstance( aContext, aPrimary ); }

    // ---- life ----------------------------------------------------------------------------------

    /** Starts the editing of a new zone: it counts as changed until it is committed */
    public synchronized void initialize()
    { changed = true; }

    /** The zone is in use: its services may be opened and it is shown to its audience */
    public synchronized void activate()
    { active = true; }

    /** The edit of the zone is done: it no longer counts as changed */
    public synchronized void commit()
    { changed = false; }

    /**
     * Attaches the connection of a peer that views the zone: the zone's services are told of it
     * (started first if need be), and told again when the connection closes.
     */
    public void attachThread( PeerThread aThread )
    {
        Object[] services;
        synchronized ( this )
        {
            aThread.setAttached( true );
            if ( threads.contains( aThread ) )
                return;
            threads.add( aThread );
            services = instances.toArray();
        }
        // the services run outside the zone's lock: they read the zone through their API
        for ( int i = 0; i < services.length; i++ )
            ( (ZoneInstance) services[i] ).threadAdded( aThread );
        PeerThread.ShutDownCallback detach = new PeerThread.ShutDownCallback()
        {
            public void threadShutDownCallback( PeerThread t )
            {
                Object[] attached;
                synchronized ( Zone.this )
                {
                    if ( !threads.remove( t ) )
                        return;
                    attached = instances.toArray();
                }
                for ( int i = 0; i < attached.length; i++ )
                    ( (ZoneInstance) attached[i] ).threadRemoved( t );
            }
        };
        // a link that closed meanwhile is detached at once
        if ( !aThread.addShutDownCallback( detach ) )
            detach.threadShutDownCallback( aThread );
    }

    /**
     * Data the viewer at the link sent: the first of the zone's services that takes it; false when
     * the link does not view the zone.
     */
    public boolean parseData( PeerThread aThread, Object aData )
    {
        Object[] services;
        synchronized ( this )
        {
            if ( !threads.contains( aThread ) )
                return false;
            services = instances.toArray();
        }
        for ( int i = 0; i < services.length; i++ )
        {
            if ( ( (ZoneInstance) services[i] ).parseData( aThread, aData ) )
                return true;
        }
        return false;
    }

    /** Closes the services the zone started for its viewers (the zone is deleted, or the client stops). */
    public void stopServices()
    {
        Object[] services;
        synchronized ( this )
        {
            services = instances.toArray();
        }
        for ( int i = 0; i < services.length; i++ )
            ( (ZoneInstance) services[i] ).stopService();
    }

    /** The connections of the peers that view the zone */
    public synchronized PeerThread[] getThreads()
    { return (PeerThread[]) threads.toArray( new PeerThread[threads.size()] ); }

    /** Detaches the connections that view the zone (the services are told); they are returned */
    public PeerThread[] detachThreads()
    {
        PeerThread[] list;
        Object[] services;
        synchronized ( this )
        {
            list = getThreads();
            threads.clear();
            services = instances.toArray();
        }
        for ( int i = 0; i < list.length; i++ )
        {
            list[i].setAttached( false );
            for ( int j = 0; j < services.length; j++ )
                ( (ZoneInstance) services[j] ).threadRemoved( list[i] );
        }
        return list;
    }

    public String toString()
    { return getName(); }
}
