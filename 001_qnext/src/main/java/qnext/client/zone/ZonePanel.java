package qnext.client.zone;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import qnext.client.implement.PeerClient;
import qnext.client.server.ClientContext;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.services.api.LiveExtensionAPI;

/**
 * The panel of the zone window showing a zone of a contact (ZoneManager.open): it asks the
 * contact's link for the zone's description (message 101), lists its services, and for each
 * asks which client class shows it (103/104), fetching the code of a client this client does
 * not have (105). The panel's link reads its data with a ZoneParser until the panel closes.
 */
public class ZonePanel implements ZoneLinks
{
    public static final String IDENTIFICATION = "Qnext Zone";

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
    private PeerThread thread;
    private String peerName;
    private volatile boolean active;
    private volatile int lastError;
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
        panel.add( new JScrollPane( new JList( services ) ), BorderLayout.CENTER );
        showHeader();
    }

    /**
     * Asks the contact's link for the zone; false when the contact has no open link.
     */
    public boolean connect()
    {
        PeerThread link = context.getPeerThread( peerUid );
        if ( link == null || !link.isConnected() )
        {
            reportError( 1 );
            return false;
        }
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

    /** The zone's description came: its services are listed and their clients asked for. */
    public void refreshZone()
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
        if ( !local && link != null && !code.containsKey( aClassName ) )
            link.send( (Object) new PeerWrapper( 105, aOrigin + "\f" + aClassName, link.dataKey ) );
        refreshZone();
        return true;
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
        refreshZone();
        return true;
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

    /** The link goes back to a parser of no zone and the panel leaves the zone manager. */
    public void close()
    {
        PeerThread link = thread;
        thread = null;
        if ( link != null && link.getParser() == parser )
            link.setParser( new ZoneParser() );
        manager.removeLinks( this );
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
    }

    public JComponent getZonePanel()
    {
        return panel;
    }

    public void createMenu( JComponent menu )
    {
        menu.add( new JLabel( getTitle() ) );
    }
}
