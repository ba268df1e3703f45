package qnext.client.zone;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import qnext.client.implement.PeerClient;
import qnext.client.server.ClientContext;
import qnext.client.server.PeerThread;
import qnext.client.server.PendingRequest;
import qnext.client.server.PeerWrapper;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerServiceDescriptor;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;
import qnext.services.api.LiveExtensionAPI;
import qnext.services.proxy.PeerClientCalls;

/**
 * The panel of the zone window showing a zone of a contact (ZoneManager.open): it asks the
 * contact's link for the zone's description (message 101), lists its services, and for each
 * asks which client class shows it (103/104). A service whose client this client has is shown by
 * that client, started in a part of the panel over the link; for a client it does not have, the
 * service's codebase is asked for (105) and the client loaded from it. The panel's link reads its
 * data with a ZoneParser until the panel closes; data the parser leaves goes to the panel's
 * clients.
 */
public class ZonePanel implements ZoneLinks
{
    public static final String IDENTIFICATION = "Qnext Zone";

    /** Asks ZoneParser.sendCode for the service's whole codebase rather than one class */
    private static final String CODEBASE = "codebase://";

    private final ZoneManager manager;
    private final ClientContext context;
    private final int peerUid;
    private final Zone zone;
    private final Hashtable params;
    private final ZoneParser parser = new ZoneParser();
    private final Hashtable clientClasses = new Hashtable();
    private final Hashtable code = new Hashtable();
    private final JPanel panel = new JPanel( new BorderLayout() );
    private final JLabel header = new JLabel();
    private final DefaultListModel services = new DefaultListModel();
    private final JPanel clientArea = new JPanel( new GridLayout( 0, 1 ) );
    private final Hashtable clients = new Hashtable();
    private PeerThread thread;
    private String peerName;
    private volatile boolean active;
    private volatile int lastError;
    private volatile boolean linking;
    private volatile boolean described;
    private Hashtable searchCriteria;
    private LiveExtensionAPI api;

    public ZonePanel( ZoneManager aManager, int aPeerUid, String aPeerName, int aZoneId, String aZoneName,
        Hashtable aParams )
    {
        manager = aManager;
        context = aManager.getContext();
        peerUid = aPeerUid;
        peerName = ( aPeerName == null ) ? "" : aPeerName;
        zone = new Zone( context );
        zone.setUID( aZoneId );
        zone.setOwner( aPeerUid );
        zone.setName( aZoneName == null ? "" : aZoneName );
        params = ( aParams == null ) ? new Hashtable() : aParams;
        parser.setZone( this );
        panel.add( header, BorderLayout.NORTH );
        panel.add( new JScrollPane( new JList( services ) ), BorderLayout.WEST );
        panel.add( clientArea, BorderLayout.CENTER );
        showHeader();
    }

    /**
     * Asks a link of its own for the zone (the owner's ZoneParser attaches a link to the first zone
     * asked over it, and the panel's parser takes the link's data): it is opened first (in the
     * background: the server is asked where the contact is) and the zone asked for once it is up;
     * error 1 when that fails. False when there is no contact to link to.
     */
    public boolean connect()
    {
        PeerNode node = context.getAccountManager().getPeerTree().findNodeByUid( peerUid );
        if ( !( node instanceof PeerNodeClient ) || linking )
        {
            reportError( 1 );
            return false;
        }
        linking = true;
        final PeerNodeClient client = (PeerNodeClient) node;
        Thread opener = new Thread( context.threadGroup, "Zone link " + peerUid )
        {
            /** An address kept from before may be an old one (the contact started again elsewhere) */
            private boolean retry = client.isIPSet();

            public void run()
            {
                PendingRequest request = context.getPendingRequests().create( PendingRequest.KIND_ZONE );
                request.setCallback( new PendingRequest.ConnectCallback()
                {
                    public void connectCallback( PendingRequest r, boolean success )
                    {
                        if ( success )
                            ask( r.getThread() );
                        else if ( retry )
                        {
                            // forgotten (as ClientContext.resetPeer does), the server is asked where it is now
                            retry = false;
                            client.setIP( "0.0.0.0-0:0.0.0.0-0" );
                            run();
                        }
                        else
                            reportError( 1 );
                    }
                } );
                boolean located = false;
                try
                {
                    located = client.refreshIP( context );
                }
                catch ( RuntimeException e )
                {
                    e.printStackTrace();
                }
                if ( located )
                    context.connectPeer( client, PendingRequest.KIND_ZONE, request.getRequestId() );
                else
                {
                    context.getPendingRequests().removeRequest( request );
                    reportError( 1 );
                }
            }
        };
        opener.setDaemon( true );
        opener.start();
        return true;
    }

    private boolean ask( PeerThread link )
    {
        thread = link;
        link.setParser( parser );
        return link.send( (Object) new PeerWrapper( 101, String.valueOf( zone.getUID() ), link.dataKey ) );
    }

    public PeerThread getThread()
    {
        return thread;
    }

    // ---- ZoneLinks ------------------------------------------------------------------------------

    public ZoneParser getZoneState()
    {
        return parser;
    }

    public Zone getZoneData()
    {
        return zone;
    }

    public Zone getInstances()
    {
        return zone;
    }

    public ClientContext getClientContext()
    {
        return context;
    }

    public ZoneManager getZoneManager()
    {
        return manager;
    }

    public int getZoneId()
    {
        return zone.getUID();
    }

    public int getPeerUid()
    {
        return peerUid;
    }

    public void setPeerName( String aName, boolean aNotify )
    {
        peerName = ( aName == null ) ? "" : aName;
        showHeader();
        if ( aNotify && manager.getTree() != null )
            manager.getTree().updateName( this, getTitle() );
    }

    public void setZoneName( String aName )
    {
        zone.setName( aName );
        showHeader();
    }

    public boolean isActive()
    {
        return active;
    }

    public String getParam( String aKey )
    {
        Object value = params.get( aKey );
        return ( value == null ) ? null : value.toString();
    }

    /**
     * The zone's description came (ZoneParser message 102). When it comes again, the owner edited the
     * zone and a new version of it serves this link: the clients are closed and asked for afresh, so that
     * they open it again.
     */
    public void refreshZone()
    {
        if ( described )
            closeClients();
        described = true;
        listServices();
    }

    /** Its services are listed and their clients asked for. */
    private void listServices()
    {
        final String[] names = new String[zone.getServiceCount()];
        for ( int i = 0; i < names.length; i++ )
            names[i] = zone.getService( i ).getServiceName();
        runOnDispatch( new Runnable()
        {
            public void run()
            {
                services.clear();
                for ( int i = 0; i < names.length; i++ )
                    services.addElement( describe( names[i] ) );
                showHeader();
            }
        } );
        PeerThread link = thread;
        for ( int i = 0; link != null && i < names.length; i++ )
        {
            if ( !clientClasses.containsKey( names[i] ) )
                link.send( (Object) new PeerWrapper( 103, names[i], link.dataKey ) );
        }
    }

    /** The error code of the last failure (0 for none) */
    public int getLastError()
    {
        return lastError;
    }

    public void reportError( int aCode )
    {
        lastError = aCode;
        showHeader();
    }

    /**
     * The contact named the client class of a service: when this client has no client of that
     * service, its code is asked for.
     */
    public boolean handleCodePair( String aOrigin, String aClassName )
    {
        if ( findInstance( aOrigin ) == null )
        {
            reportError( 6 );
            return false;
        }
        clientClasses.put( aOrigin, aClassName );
        boolean local = context.getClientRegistry().getClient( aOrigin ) != null;
        PeerThread link = thread;
        if ( local )
            startClient( aOrigin, context.createClient( aOrigin ) );
        else if ( link != null && !code.containsKey( aClassName ) )
            link.send( (Object) new PeerWrapper( 105, aOrigin + "\f" + CODEBASE + aClassName, link.dataKey ) );
        listServices();
        return true;
    }

    /**
     * Starts this client's client of the service in a part of the panel (on a thread of its own,
     * as a client may wait for the other end while it starts); error 7 when it does not start.
     */
    private void startClient( final String aService, final PeerClient client )
    {
        final ZoneInstance instance = findInstance( aService );
        final PeerThread link = thread;
        if ( instance == null || link == null || client == null || clients.containsKey( aService ) )
            return;
        clients.put( aService, client );
        ClientAPI api = new ClientAPI( this );
        api.setServer( context );
        PeerClientCalls.setClientAPI( client, api );
        final JPanel area = new JPanel( new BorderLayout() );
        Thread starter = new Thread( context.threadGroup, "Zone client " + aService )
        {
            public void run()
            {
                boolean started = false;
                try
                {
                    BroadcastNode node = new BroadcastNode( link );
                    started = PeerClientCalls.initializeClient( client, node, area,
                        new PeerServiceDescriptor( aService, instance.getLocalID(), instance.getServiceVersion() ) );
                    if ( started )
                    {
                        runOnDispatch( new Runnable()
                        {
                            public void run()
                            {
                                clientArea.add( area );
                                clientArea.revalidate();
                            }
                        } );
                        PeerClientCalls.threadInitialized( client, node, link.getUserObject() );
                        // a zone opened with a "search" parameter has its client look for it
                        if ( getParam( "search" ) != null )
                            PeerClientCalls.initializeSearch( client, ZonePanel.this, true, 0 );
                    }
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
                if ( !started )
                {
                    clients.remove( aService );
                    reportError( 7 );
                }
            }
        };
        starter.setDaemon( true );
        starter.start();
    }

    /** A link with a "search" parameter came for this open zone: its clients look for that. */
    public void search( Hashtable aParams )
    {
        params.putAll( aParams );
        Object[] list = clients.values().toArray();
        for ( int i = 0; i < list.length; i++ )
            PeerClientCalls.initializeSearch( (PeerClient) list[i], this, true, 0 );
    }

    /** Data of the link the zone parser left: the first of the panel's clients that takes it. */
    public boolean parseClientData( Object aData )
    {
        PeerThread link = thread;
        if ( link == null )
            return false;
        BroadcastNode node = new BroadcastNode( link );
        Object[] list = clients.values().toArray();
        for ( int i = 0; i < list.length; i++ )
        {
            if ( PeerClientCalls.parseClientData( (PeerClient) list[i], node, aData ) )
                return true;
        }
        return false;
    }

    /** The client started for the service, or null */
    public PeerClient getClient( String aService )
    {
        return (PeerClient) clients.get( aService );
    }

    /** Code or a resource of a service's client came: it is kept by its class name. */
    public boolean handleExternal( ExternalClassWrapper aWrapper )
    {
        if ( aWrapper.getCode() == null || findInstance( aWrapper.getServiceName() ) == null )
        {
            reportError( 6 );
            return false;
        }
        code.put( aWrapper.getClassName(), aWrapper );
        if ( "codebase".equals( aWrapper.getDigest() )
            && aWrapper.getClassName().equals( clientClasses.get( aWrapper.getServiceName() ) ) )
            startExternalClient( aWrapper );
        listServices();
        return true;
    }

    /**
     * The code of a service's client came as the service's whole codebase (a jar): it is kept in
     * a file for the session, loaded by a zone class loader, and the client started as a client
     * of this client's own would be; error 6 when it does not load.
     */
    private void startExternalClient( ExternalClassWrapper aWrapper )
    {
        try
        {
            File archive = File.createTempFile( "zone" + peerUid + "-", ".jar" );
            archive.deleteOnExit();
            FileOutputStream out = new FileOutputStream( archive );
            try
            {
                out.write( aWrapper.getCode() );
            }
            finally
            {
                out.close();
            }
            ClassLoader loader = new ZoneClassLoader.ExternalClassLoader( archive.toURI().toURL(),
                ZonePanel.class.getClassLoader() );
            Object client = Class.forName( aWrapper.getClassName(), true, loader ).getDeclaredConstructor().newInstance();
            startClient( aWrapper.getServiceName(), (PeerClient) client );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            reportError( 6 );
        }
    }

    /** The code received for that class name, or null */
    public ExternalClassWrapper getCode( String aClassName )
    {
        return (ExternalClassWrapper) code.get( aClassName );
    }

    public void applySearchCriteria( Hashtable aCriteria, boolean aDefined )
    {
        searchCriteria = aDefined ? aCriteria : null;
    }

    public void searchCriteriaInitialized( PeerClient aClient, int anIndex )
    {
        if ( searchCriteria != null )
            manager.setCurrentZoneId( getZoneId() );
    }

    private ZoneInstance findInstance( String aServiceName )
    {
        for ( int i = 0; i < zone.getServiceCount(); i++ )
        {
            if ( zone.getService( i ).getServiceName().equals( aServiceName ) )
                return zone.getService( i );
        }
        return null;
    }

    private String describe( String aService )
    {
        String clientClass = (String) clientClasses.get( aService );
        if ( clientClass == null )
            return aService;
        if ( context.getClientRegistry().getClient( aService ) != null )
            return aService + " (" + clientClass + ")";
        return aService + ( code.containsKey( clientClass ) ? " (code received)" : " (code requested)" );
    }

    private void showHeader()
    {
        final String text = peerName + ": " + zone.getName() + ( lastError != 0 ? " [error " + lastError + "]" : "" );
        runOnDispatch( new Runnable()
        {
            public void run()
            {
                header.setText( text );
            }
        } );
    }

    private static void runOnDispatch( Runnable aTask )
    {
        if ( SwingUtilities.isEventDispatchThread() )
            aTask.run();
        else
            SwingUtilities.invokeLater( aTask );
    }

    // ---- LiveZonePanel --------------------------------------------------------------------------

    public void initialize( boolean toolbarRequired, Hashtable configuration )
    {
        if ( configuration != null )
            params.putAll( configuration );
    }

    /**
     * The panel's clients close, its link closes (the owner's zone lets it go) and the panel leaves
     * the zone manager.
     */
    public void close()
    {
        closeClients();
        PeerThread link = thread;
        thread = null;
        if ( link != null )
            link.disconnect();
        manager.removeLinks( this );
    }

    /**
     * The panel's clients close (on the event thread, as the skin wants) and leave it; the client
     * classes and code received are forgotten.
     */
    private void closeClients()
    {
        final Object[] list = clients.values().toArray();
        clients.clear();
        clientClasses.clear();
        code.clear();
        runOnDispatch( new Runnable()
        {
            public void run()
            {
                for ( int i = 0; i < list.length; i++ )
                {
                    try
                    {
                        PeerClientCalls.closeClient( (PeerClient) list[i] );
                    }
                    catch ( RuntimeException e )
                    {
                        e.printStackTrace();
                    }
                }
                clientArea.removeAll();
                clientArea.revalidate();
            }
        } );
    }

    public boolean getVoiceChat()
    {
        return false;
    }

    public boolean getSearchEnabled()
    {
        return searchCriteria != null;
    }

    public String toString()
    {
        return getTitle();
    }

    public String getName()
    {
        return zone.getName();
    }

    public String getTitle()
    {
        return peerName.length() == 0 ? zone.getName() : peerName + " - " + zone.getName();
    }

    public String getIdentification()
    {
        return IDENTIFICATION;
    }

    public String getVersion()
    {
        return "1";
    }

    public void setAPI( LiveExtensionAPI anApi )
    {
        api = anApi;
    }

    public String getURL()
    {
        return ZoneURLBuilder.buildURL( peerUid, zone.getName() );
    }

    public void setNewSearchCriteria( Hashtable criteria )
    {
        applySearchCriteria( criteria, criteria != null );
    }

    public void sendActivateMessage( boolean anActive )
    {
        active = anActive;
        if ( anActive )
            manager.setCurrentZoneId( getZoneId() );
        Object[] list = clients.values().toArray();
        for ( int i = 0; i < list.length; i++ )
            PeerClientCalls.zoneActivate( (PeerClient) list[i], anActive );
    }

    public JComponent getZonePanel()
    {
        return panel;
    }

    /** The zone's title and Close, which closes the panel and its tab (the zone opens afresh next time). */
    public void createMenu( JComponent menu )
    {
        menu.add( new JLabel( getTitle() ) );
        JMenuItem close = new JMenuItem( context.skin.findStringTableEntry( "close" ) );
        close.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                manager.closeLinks( ZonePanel.this );
            }
        } );
        menu.add( close );
    }
}
