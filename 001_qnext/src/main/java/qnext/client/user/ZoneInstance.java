package qnext.client.user;

import java.awt.Rectangle;

import qnext.client.implement.PeerService;
import qnext.client.server.ClientContext;
import qnext.client.server.PeerThread;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;
import qnext.services.proxy.ProxyCallWorker;

/**
 * One service placed in a zone: which service (by its identification, class and version), the
 * data it is launched with and keeps between sessions, and where it sits in the zone's layout.
 * The service itself is found, by its identification, among the services the client has loaded.
 */
public class ZoneInstance
{
    private static int lastLocalId = 0;

    private final ClientContext context;
    private final Zone zone;
    private final int localId;
    private String serviceName = "";
    private String serviceClass = "";
    private String serviceVersion = "";
    private int lockPolicy;
    private String sessionData = "";
    private String launchData = "";
    private final Rectangle anchor = new Rectangle();
    private int width;
    private int height;
    private int resourceId;

    public ZoneInstance( ClientContext aContext, Zone aZone )
    {
        context = aContext;
        zone = aZone;
        synchronized ( ZoneInstance.class )
        {
            localId = ++lastLocalId;
        }
    }

    /** An instance of a zone's description, numbered by its place in the zone */
    public ZoneInstance( ClientContext aContext, Zone aZone, int aLocalId )
    {
        context = aContext;
        zone = aZone;
        localId = aLocalId;
    }

    /**
     * Makes a layout rectangle usable: no negative position, and at least one pixel wide and high.
     */
    public static void normalizeBounds( Rectangle aBounds )
    {
        if ( aBounds.width < 0 )
        {
            aBounds.x += aBounds.width;
            aBounds.width = -aBounds.width;
        }
        if ( aBounds.height < 0 )
        {
            aBounds.y += aBounds.height;
            aBounds.height = -aBounds.height;
        }
        aBounds.x = Math.max( aBounds.x, 0 );
        aBounds.y = Math.max( aBounds.y, 0 );
        aBounds.width = Math.max( aBounds.width, 1 );
        aBounds.height = Math.max( aBounds.height, 1 );
    }

    public Zone getZone()
    { return zone; }

    /** The number of this instance, which keeps the stored data of several instances apart */
    public int getLocalID()
    { return localId; }

    public int getUID()
    { return localId; }

    // ---- the service ---------------------------------------------------------------------------

    public synchronized String getServiceName()
    { return serviceName; }

    public String getServiceID()
    { return getServiceName(); }

    public synchronized void setServiceName( String aName )
    { serviceName = ( aName == null ) ? "" : aName; }

    public synchronized String getServiceClass()
    { return serviceClass; }

    public synchronized void setServiceClass( String aClass )
    { serviceClass = ( aClass == null ) ? "" : aClass; }

    public synchronized String getServiceVersion()
    { return serviceVersion; }

    public synchronized void setServiceVersion( String aVersion )
    { serviceVersion = ( aVersion == null ) ? "" : aVersion; }

    /** The loaded service of this instance, or null when the client has none of that name */
    public PeerService getService()
    { return (PeerService) context.getServices().getService( getServiceName() ); }

    public PeerService getPeerService()
    { return getService(); }

    public PeerService getDescriptor()
    { return getService(); }

    public PeerService getServer()
    { return getService(); }

    // ---- the running service (the peers viewing the zone are served by it) --------------------

    private static final long SERVICE_TIMEOUT_MILLIS = 5000;

    private PeerService running = null;

    /**
     * The service object serving this instance to the peers, started at the first call: an
     * object of its own (ClientContext.createService) with a ServiceAPI on the zone, initialized
     * with the session data (its configuration data, a share's content parameters) and the launch
     * data (its server data, the content) through ProxyCallWorker. Null when the client has no
     * such service or it does not start.
     */
    public PeerService startService()
    {
        synchronized ( this )
        {
            if ( running != null )
                return running;
        }
        PeerService service = context.createService( getServiceName() );
        if ( service == null )
            return null;
        ServiceAPI api = new ServiceAPI( context );
        api.setParent( zone );
        service.setAPI( api );
        ProxyCallWorker.Result result = new ProxyCallWorker( service, ProxyCallWorker.SERVICE_INITIALIZE,
            SERVICE_TIMEOUT_MILLIS, getSessionData(), getLaunchData() ).executeAndWait();
        if ( !result.succeeded || !Boolean.TRUE.equals( result.value ) )
            return null;
        PeerService winner;
        synchronized ( this )
        {
            if ( running == null )
                running = service;
            winner = running;
        }
        if ( winner != service )
            new ProxyCallWorker( service, ProxyCallWorker.SERVICE_CLOSE, SERVICE_TIMEOUT_MILLIS ).executeAndWait();
        return winner;
    }

    /** The peer of the link now views the zone (SERVICE_THREAD_ADDED); the service is started first. */
    public void threadAdded( PeerThread aThread )
    {
        PeerService service = startService();
        if ( service != null )
            new ProxyCallWorker( service, ProxyCallWorker.SERVICE_THREAD_ADDED, SERVICE_TIMEOUT_MILLIS,
                new BroadcastNode( aThread ), Integer.valueOf( aThread.getThreadID() ) ).executeAndWait();
    }

    /** The peer of the link no longer views the zone (SERVICE_THREAD_REMOVED). */
    public void threadRemoved( PeerThread aThread )
    {
        PeerService service;
        synchronized ( this )
        {
            service = running;
        }
        if ( service != null )
            new ProxyCallWorker( service, ProxyCallWorker.SERVICE_THREAD_REMOVED, SERVICE_TIMEOUT_MILLIS,
                new BroadcastNode( aThread ), Integer.valueOf( aThread.getThreadID() ) ).executeAndWait();
    }

    /** Data the viewer at the link sent: true when the running service takes it. */
    public boolean parseData( PeerThread aThread, Object aData )
    {
        PeerService service;
        synchronized ( this )
        {
            service = running;
        }
        return service != null && service.parseData( new BroadcastNode( aThread ), aData );
    }

    /** Closes the running service (SERVICE_CLOSE); a later start makes a new one. */
    public void stopService()
    {
        PeerService service;
        synchronized ( this )
        {
            service = running;
            running = null;
        }
        if ( service != null )
            new ProxyCallWorker( service, ProxyCallWorker.SERVICE_CLOSE, SERVICE_TIMEOUT_MILLIS ).executeAndWait();
    }

    public synchronized int getLockPolicy()
    { return lockPolicy; }

    public synchronized void setLockPolicy( int aPolicy )
    { lockPolicy = aPolicy; }

    /** The resource number the client gave the service (its wizard user) */
    public synchronized int getServiceResource()
    { return resourceId; }

    public synchronized void setServiceResource( int aResourceId )
    { resourceId = aResourceId; }

    public void setWizardUserId( int aResourceId )
    { setServiceResource( aResourceId ); }

    // ---- data ----------------------------------------------------------------------------------

    /** What the service is started with (the content of a share) */
    public synchronized String getLaunchData()
    { return launchData; }

    public synchronized void setLaunchData( String aData )
    { launchData = ( aData == null ) ? "" : aData; }

    public String getContentData()
    { return getLaunchData(); }

    public void setContentData( String aData )
    { setLaunchData( aData ); }

    public String getData()
    { return getLaunchData(); }

    /** What the service keeps of a session (the parameters of a share's content) */
    public synchronized String getSessionData()
    { return sessionData; }

    public synchronized void setSessionData( String aData )
    { sessionData = ( aData == null ) ? "" : aData; }

    public String getContentParameters()
    { return getSessionData(); }

    public void setContentParameters( String aData )
    { setSessionData( aData ); }

    // ---- layout --------------------------------------------------------------------------------

    /** Where the service sits in the zone (a copy) */
    public synchronized Rectangle getAnchor()
    { return new Rectangle( anchor ); }

    public Rectangle getBounds()
    { return getAnchor(); }

    public synchronized void setBounds( Rectangle aBounds )
    { anchor.setBounds( aBounds ); }

    public synchronized int getTop()
    { return anchor.y; }

    public synchronized int getLeft()
    { return anchor.x; }

    /** The size the service asks for, which may differ from its place in the layout */
    public synchronized int getWidth()
    { return width; }

    public synchronized void setWidth( int aWidth )
    { width = aWidth; }

    public synchronized int getHeight()
    { return height; }

    public synchronized void setHeight( int aHeight )
    { height = aHeight; }
}
