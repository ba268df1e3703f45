package qnext.client.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.server.parser.HTTPData;
import qnext.client.user.HostPort;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.UserAccount;
import qnext.client.user.Zone;
import qnext.client.zone.ThreadController;
import qnext.client.zone.ZoneParser;
import qnext.client.zone.ZonePanel;
import qnext.services.api.BroadcastNode;
import qnext.services.peernode.PeerDataRegistry;

/**
 * One link to the client of a contact: a TCP socket the thread reads, with the objects, strings
 * and bytes sent over it in frames (a type byte, a length, the data). The side that connects
 * says hello first with its uid and the link's data key; the other end answers with its uid,
 * and from then on the link counts for the contact's node (PeerTree.addThread). Received data
 * goes to the link's parser (a ZoneParser: the link's own messages and those of the zones asked
 * for over it), then to the clients of the zone panel the link serves, then to a waiting
 * ThreadController, then to the plug-ins (PeerDataRegistry).
 */
public class PeerThread extends Thread
{
    /** Told once when the link closes */
    public interface ShutDownCallback
    {
        public void threadShutDownCallback( PeerThread t );
    }

    private static final int FRAME_STRING = 0;
    private static final int FRAME_BYTES = 1;
    private static final int FRAME_OBJECT = 2;
    /** Frames larger than this end the link (a corrupt or hostile stream) */
    private static final int MAX_FRAME = 64 * 1024 * 1024;
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int KEY_LENGTH = 24;
    private static final SecureRandom random = new SecureRandom();

    /** The key the data of the link's messages is enciphered with */
    public byte[] dataKey;

    /** Enciphers with dataKey (the plug-in API's BroadcastNode encrypt... calls) */
    public final PeerEncryption encryption = new PeerEncryption( null );

    private final ClientContext app;
    private PeerThreadList owner;
    private Socket socket;
    private LinkSocket linkSocket;
    private DataInputStream in;
    private DataOutputStream out;
    private final Object sendLock = new Object();
    private final HostPort[] addresses;
    private final boolean outgoing;
    private final int idleTimeoutMillis;
    private final boolean reconnectable;
    private final int reconnectTimeoutMillis;

    private volatile int uid;
    private volatile String peerName = "";
    private volatile boolean pending = true;
    private volatile boolean open;
    private volatile boolean connected;
    private volatile boolean failed;
    private volatile boolean stopped;
    private volatile boolean closed;
    private volatile boolean aborted;
    private volatile boolean busy;
    private volatile boolean persistent;
    private volatile boolean forceUpdate;
    private volatile boolean attached;
    private volatile boolean active = true;
    private volatile boolean handled;
    private volatile int requestId;
    private volatile Object userObject;
    private volatile long lastReceived = System.currentTimeMillis();

    /** The open links by their id (the id their PeerHandler is registered under) */
    private static final java.util.Map links = new java.util.HashMap();
    private static int nextLinkId = 1;
    private final int linkId;

    private final ThreadController controller = new ThreadController( this );
    private PeerHandler handler;
    private final Pinger pinger;
    private final List callbacks = new ArrayList();
    private volatile DataParser parser;
    private final DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode( this );

    /**
     * A link on a socket the local server took (aOpen), or one to be opened to anAddress.
     */
    public PeerThread(
        PeerThreadList anOwner,
        Socket aSocket,
        boolean aOpen,
        int anIdleTimeoutMillis,
        boolean aReconnectable,
        int aReconnectTimeoutMillis,
        HostPort anAddress )
    {
        this( anOwner.getApp(), aOpen ? aSocket : null,
            anAddress == null ? new HostPort[0] : new HostPort[] { anAddress }, -1,
            anIdleTimeoutMillis, aReconnectable, aReconnectTimeoutMillis );
        owner = anOwner;
    }

    /**
     * A link to the peer of this uid at one of its addresses (tried in order), or, with a
     * socket, the link an incoming connection opened.
     */
    public PeerThread(
        ClientContext anApp,
        Socket aSocket,
        HostPort[] anAddresses,
        int aUid,
        int anIdleTimeoutMillis,
        boolean aReconnectable,
        int aReconnectTimeoutMillis )
    {
        super( anApp.threadGroup, "PeerThread " + aUid );
        setDaemon( true );
        app = anApp;
        pinger = new Pinger();
        socket = aSocket;
        addresses = anAddresses;
        outgoing = ( aSocket == null );
        uid = aUid;
        idleTimeoutMillis = anIdleTimeoutMillis;
        reconnectable = aReconnectable;
        reconnectTimeoutMillis = aReconnectTimeoutMillis;
        setParser( new ZoneParser() );
        synchronized ( links )
        {
            linkId = nextLinkId++;
            links.put( Integer.valueOf( linkId ), this );
        }
    }

    /**
     * Opens a link to the contact at the addresses its node holds (PeerNodeClient.getIPList) and
     * starts it; aRequestId is the pending request told once the link is up and the contact's
     * zones came (0 for none), or that it failed.
     */
    public static PeerThread connect( ClientContext anApp, PeerNodeClient aPeer, boolean aPersistent, int aRequestId )
    {
        String[] ips = aPeer.getIPList( true );
        List list = new ArrayList();
        for ( int i = 0; i < ips.length; i++ )
        {
            try
            {
                HostPort address = new HostPort( ips[i] );
                if ( address.getPort() > 0 )
                    list.add( address );
            }
            catch ( NumberFormatException e )
            {
                // an address without a valid port is skipped
            }
        }
        PeerThread thread = new PeerThread( anApp, null,
            (HostPort[]) list.toArray( new HostPort[list.size()] ), aPeer.getUID(), 0, aPersistent, 30000 );
        thread.setPersistent( aPersistent );
        thread.setRequestId( aRequestId );
        thread.start();
        return thread;
    }

    // ---- identity ------------------------------------------------------------------------------

    public ClientContext getContext()
    {
        return app;
    }

    public ClientContext getApp()
    {
        return app;
    }

    /** The uid of the user at the other end (-1 until the hello told it) */
    public int getUid()
    {
        return uid;
    }

    public int getPeerUid()
    {
        return uid;
    }

    /** Threads are known by the uid of the peer at the other end */
    public int getThreadID()
    {
        return uid;
    }

    public String getPeerName()
    {
        return peerName;
    }

    public void setOwner( PeerThreadList anOwner )
    {
        owner = anOwner;
    }

    public DefaultMutableTreeNode getTreeNode()
    {
        return treeNode;
    }

    /** The link of this id while it is open, or null */
    public static PeerThread findLink( int aLinkId )
    {
        synchronized ( links )
        {
            return (PeerThread) links.get( Integer.valueOf( aLinkId ) );
        }
    }

    /** The links open now */
    public static PeerThread[] getLinks()
    {
        synchronized ( links )
        {
            return (PeerThread[]) links.values().toArray( new PeerThread[links.size()] );
        }
    }

    public int getLinkId()
    {
        return linkId;
    }

    /** The handler of the link, registered with the client's peer thread registry. */
    public synchronized PeerHandler getHandler()
    {
        if ( handler == null )
        {
            PeerThreadRegistry registry = app.peerThreads;
            // listed even when it can't start (a closed link), so that closing takes it out
            registry.addThread( linkId, false );
            handler = registry.findById( linkId );
            if ( handler == null )
                handler = new PeerHandler( registry, linkId, false );
        }
        return handler;
    }

    public ThreadController getController()
    {
        return controller;
    }

    public Pinger getPinger()
    {
        return pinger;
    }

    public LinkSocket getSocket()
    {
        return linkSocket;
    }

    public DataParser getParser()
    {
        return parser;
    }

    /** The parser the link's data goes to first (a zone panel sets its ZoneParser). */
    public void setParser( DataParser aParser )
    {
        aParser.setThread( this );
        parser = aParser;
    }

    public Object getUserObject()
    {
        return userObject;
    }

    public void setUserObject( Object anObject )
    {
        userObject = anObject;
    }

    /**
     * The pending request (PendingRequestList) told by the next zone list from the other end
     * (the one it sends once the link is up, or the answer to a ZONE_LIST_REQUEST); told of the
     * failure when the link closes first.
     */
    public void setRequestId( int aRequestId )
    {
        requestId = aRequestId;
    }

    public int getRequestId()
    {
        return requestId;
    }

    // ---- state ---------------------------------------------------------------------------------

    /** True until the other end answered the hello (or while a friend request waits) */
    public boolean isPending()
    {
        return pending;
    }

    public void setPending( boolean aPending )
    {
        pending = aPending;
    }

    public boolean isOpen()
    {
        return open;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isFailed()
    {
        return failed;
    }

    public boolean isStopped()
    {
        return stopped;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public boolean isAborted()
    {
        return aborted;
    }

    /** True while a send is under way */
    public boolean isBusy()
    {
        return busy;
    }

    /** True when the user at the other end is on the ban list */
    public boolean isBlocked()
    {
        try
        {
            UserAccount account = app.getAccountManager().getActiveAccount();
            return uid > 0 && account != null && account.getBanList().findSessionById( uid ) != null;
        }
        catch ( RuntimeException e )
        {
            return false;
        }
    }

    /** A persistent link stays open when its node's links are shut down (shutdown()) */
    public void setPersistent( boolean aPersistent )
    {
        persistent = aPersistent;
    }

    public boolean isPersistent()
    {
        return persistent;
    }

    /** The next refresh() sends the zone list too, changed or not */
    public void setForceUpdate( boolean aForce )
    {
        forceUpdate = aForce;
    }

    /** True once a local zone is viewed through this link (Zone.attachThread) */
    public boolean isAttached()
    {
        return attached;
    }

    public void setAttached( boolean anAttached )
    {
        attached = anAttached;
    }

    public boolean addShutDownCallback( ShutDownCallback aCallback )
    {
        synchronized ( callbacks )
        {
            if ( closed )
                return false;
            if ( !callbacks.contains( aCallback ) )
                callbacks.add( aCallback );
            return true;
        }
    }

    public void removeShutDownCallback( ShutDownCallback aCallback )
    {
        synchronized ( callbacks )
        {
            callbacks.remove( aCallback );
        }
    }

    // ---- the link ------------------------------------------------------------------------------

    public void run()
    {
        try
        {
            if ( socket == null && !openSocket() )
            {
                failed = true;
                return;
            }
            linkSocket = new LinkSocket( socket );
            in = new DataInputStream( new BufferedInputStream( socket.getInputStream() ) );
            out = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream() ) );
            open = true;
            if ( outgoing )
            {
                dataKey = new byte[KEY_LENGTH];
                random.nextBytes( dataKey );
                sendObject( new PeerWrapper( PeerWrapper.HELLO,
                    app.getOwnUid() + "\f" + ownName() + "\f" + Base64.getEncoder().encodeToString( dataKey ),
                    null ) );
                encryption.setKey( dataKey );
            }
            if ( !outgoing && isTextLink() )
            {
                readText();
                return;
            }
            pinger.start();
            while ( !stopped && active )
            {
                Object data = readFrame();
                lastReceived = System.currentTimeMillis();
                dispatch( data );
            }
        }
        catch ( EOFException e )
        {
            // the other end closed the link
        }
        catch ( SocketException e )
        {
            if ( !stopped )
                failed = true;
        }
        catch ( Exception e )
        {
            if ( !stopped )
            {
                failed = true;
                aborted = true;
            }
        }
        finally
        {
            closeLink();
        }
    }

    /**
     * True when the first byte of an incoming link is no frame type: a text protocol (HTTP on the
     * client's port, or a child connect "QNHTTPAPPL:..."), read by HTTPData.
     */
    private boolean isTextLink() throws IOException
    {
        in.mark( 1 );
        int first = in.read();
        in.reset();
        return first > FRAME_OBJECT;
    }

    /**
     * Reads a text link: each request (its lines up to the empty one and the body its
     * Content-Length gives, or a single child-connect line) goes to the HTTP parser; the replies
     * go out raw. The link ends when the parser refuses a request or hands the socket on.
     */
    private void readText() throws IOException
    {
        HTTPData http = new HTTPData();
        http.setConnectionInfo( app.getOwnUid(), ownName() );
        setParser( http );
        connected = true;
        pending = false;
        while ( !stopped && active )
        {
            String request = readRequest();
            if ( request == null || !http.isParseable( request ) )
                return;
            lastReceived = System.currentTimeMillis();
            if ( !http.parseData( request ) )
                return;
        }
    }

    private String readRequest() throws IOException
    {
        StringBuffer head = new StringBuffer();
        int length = 0;
        while ( true )
        {
            String line = readLine();
            if ( line == null )
                return head.length() == 0 ? null : head.toString();
            if ( head.length() == 0 && line.startsWith( "QNHTTPAPPL" ) )
                return line;
            head.append( line ).append( "\r\n" );
            if ( line.length() == 0 )
                break;
            if ( line.toLowerCase().startsWith( "content-length:" ) )
            {
                try
                {
                    length = Integer.parseInt( line.substring( 15 ).trim() );
                }
                catch ( NumberFormatException e )
                {
                    return null;
                }
            }
            if ( head.length() > MAX_FRAME )
                return null;
        }
        if ( length < 0 || length > MAX_FRAME )
            return null;
        byte[] body = new byte[length];
        in.readFully( body );
        return head.append( new String( body, StandardCharsets.ISO_8859_1 ) ).toString();
    }

    /** A line of a text link without its line end; null at the end of the stream */
    private String readLine() throws IOException
    {
        StringBuffer line = new StringBuffer();
        while ( true )
        {
            int c = in.read();
            if ( c < 0 )
                return line.length() == 0 ? null : line.toString();
            if ( c == '\n' )
                break;
            if ( c != '\r' )
                line.append( (char) c );
            if ( line.length() > MAX_FRAME )
                throw new IOException( "line too long" );
        }
        return line.toString();
    }

    // ---- the link as a session (HTTPData) ----------------------------------------------------

    public PeerThread getSession()
    {
        return this;
    }

    public ClientContext getApplication()
    {
        return app;
    }

    /** The socket of the link */
    public LinkSocket getSocketHandler()
    {
        return linkSocket;
    }

    public void setPingEnabled( boolean anEnabled )
    {
        pinger.setEnabled( anEnabled );
    }

    /** A link set inactive stops reading (its socket handed on) */
    public void setActive( boolean anActive )
    {
        active = anActive;
    }

    /** The socket was handed on: closing the link leaves it open */
    public void setHandled( boolean aHandled )
    {
        handled = aHandled;
    }

    private boolean openSocket()
    {
        for ( int i = 0; i < addresses.length && !stopped; i++ )
        {
            Socket s = new Socket();
            try
            {
                s.connect( new InetSocketAddress( addresses[i].getHost(), addresses[i].getPort() ),
                    CONNECT_TIMEOUT_MILLIS );
                socket = s;
                return true;
            }
            catch ( IOException e )
            {
                try { s.close(); } catch ( IOException x ) { }
            }
        }
        return false;
    }

    private String ownName()
    {
        UserAccount account = app.getAccountManager().getActiveAccount();
        return ( account == null ) ? "" : account.getUsername();
    }

    private Object readFrame() throws IOException, ClassNotFoundException
    {
        int type = in.readUnsignedByte();
        int length = in.readInt();
        if ( length < 0 || length > MAX_FRAME )
            throw new IOException( "bad frame length " + length );
        byte[] data = new byte[length];
        in.readFully( data );
        switch ( type )
        {
            case FRAME_STRING:
                return new String( data, StandardCharsets.UTF_8 );
            case FRAME_BYTES:
                return data;
            case FRAME_OBJECT:
                ObjectInputStream ois = new ObjectInputStream( new ByteArrayInputStream( data ) )
                {
                    protected Class resolveClass( java.io.ObjectStreamClass desc )
                        throws IOException, ClassNotFoundException
                    {
                        try
                        {
                            return Class.forName( desc.getName(), false, Thread.currentThread().getContextClassLoader() );
                        }
                        catch ( ClassNotFoundException e )
                        {
                            return super.resolveClass( desc );
                        }
                    }
                };
                ois.setObjectInputFilter( PeerThread::checkFrameClass );
                return ois.readObject();
            default:
                throw new IOException( "bad frame type " + type );
        }
    }

    /**
     * The classes an object frame may hold: the client's own and the icons its services send (a
     * file share's file icons, a game offer's), or arrays of them or of primitives; a frame with
     * any other class is not read, and the link ends.
     */
    private static ObjectInputFilter.Status checkFrameClass( ObjectInputFilter.FilterInfo anInfo )
    {
        Class type = anInfo.serialClass();
        while ( type != null && type.isArray() )
            type = type.getComponentType();
        if ( type == null || type.isPrimitive() )
            return ObjectInputFilter.Status.UNDECIDED;
        String name = type.getName();
        return ( name.startsWith( "qnext." ) || name.startsWith( "com.zalrelix." ) || name.startsWith( "com.zalvario." )
            || name.startsWith( "javax.swing.ImageIcon" ) || type == String.class )
            ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    }

    /**
     * The parser first, then the plug-ins, then the services of the zones the link views, then a
     * ThreadController waiting for an answer. A
     * handler that fails loses its data, not the link.
     */
    protected void dispatch( Object data )
    {
        try
        {
            if ( parser.parseData( data ) )
                return;
            // the plug-ins take only objects of their own classes (a file transfer's packets
            // over a zone's link too), which the zones' services would claim with all others
            if ( PeerDataRegistry.parseData( new BroadcastNode( this ), data ) )
                return;
            // a zone panel's link: the panel's clients come next
            if ( parser instanceof ZoneParser && ( (ZoneParser) parser ).getZone() instanceof ZonePanel
                && ( (ZonePanel) ( (ZoneParser) parser ).getZone() ).parseClientData( data ) )
                return;
            // a link that views zones of this client: their services come next
            Zone[] zones = app.getAccountManager().getActiveAccount().getZones().getZones();
            for ( int i = 0; i < zones.length; i++ )
            {
                if ( zones[i].parseData( this, data ) )
                    return;
            }
            controller.offerResponse( data );
        }
        catch ( RuntimeException e )
        {
            e.printStackTrace();
        }
    }

    private boolean writeFrame( int aType, byte[] aData, int anOffset, int aLength )
    {
        DataOutputStream stream = out;
        if ( stream == null || closed )
            return false;
        synchronized ( sendLock )
        {
            busy = true;
            try
            {
                // a raw text link (HTTP on the client's port) carries the data alone
                if ( parser.allowPrefixedData() )
                {
                    stream.writeByte( aType );
                    stream.writeInt( aLength );
                }
                stream.write( aData, anOffset, aLength );
                stream.flush();
                return true;
            }
            catch ( IOException e )
            {
                if ( !stopped )
                    failed = true;
                disconnect();
                return false;
            }
            finally
            {
                busy = false;
            }
        }
    }

    /** Sends a String as a command, a byte array as bytes, anything else as a serialized object. */
    public boolean send( Object anObject )
    {
        if ( anObject instanceof String )
            return sendString( (String) anObject );
        if ( anObject instanceof byte[] )
            return sendBytes( (byte[]) anObject, 0, ( (byte[]) anObject ).length );
        return sendObject( anObject );
    }

    public boolean sendString( String aCommand )
    {
        byte[] data = aCommand.getBytes( StandardCharsets.UTF_8 );
        return writeFrame( FRAME_STRING, data, 0, data.length );
    }

    public boolean sendBytes( byte[] aBytes, int anOffset, int aLength )
    {
        return writeFrame( FRAME_BYTES, aBytes, anOffset, aLength );
    }

    /** Sends the bytes gathered in the buffer as one frame. */
    public boolean sendBuffer( ByteArrayOutputStream aBuffer )
    {
        byte[] data = aBuffer.toByteArray();
        return writeFrame( FRAME_BYTES, data, 0, data.length );
    }

    public boolean sendObject( Object anObject )
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream( buffer );
            oos.writeObject( anObject );
            oos.close();
            byte[] data = buffer.toByteArray();
            return writeFrame( FRAME_OBJECT, data, 0, data.length );
        }
        catch ( IOException e )
        {
            // not serializable
            return false;
        }
    }

    // ---- the link's own messages (PeerData) ---------------------------------------------------

    /**
     * The other end said who it is. On the side that was connected to, the hello carries the
     * data key and is answered; the side that connected checks that the uid is the one it asked
     * for.
     */
    public void identify( int aUid, String aName, byte[] aKey )
    {
        if ( connected )
            return;
        if ( outgoing && uid > 0 && aUid != uid )
        {
            failed = true;
            disconnect();
            return;
        }
        if ( !outgoing )
        {
            dataKey = aKey;
            encryption.setKey( aKey );
            sendObject( new PeerWrapper( PeerWrapper.HELLO_ACK, app.getOwnUid() + "\f" + ownName(), dataKey ) );
        }
        uid = aUid;
        peerName = ( aName == null ) ? "" : aName;
        setName( "PeerThread " + aUid );
        connected = true;
        pending = false;
        PeerTree tree = getTree();
        if ( tree != null )
            tree.addThread( uid, this );
        // each end tells the other its status and zones; a request waiting for the link ends
        // with the other end's zone list
        forceUpdate = true;
        refresh();
    }

    private void finishRequest( boolean aSuccess )
    {
        int id = requestId;
        requestId = 0;
        if ( id == 0 )
            return;
        PendingRequestList requests = app.getPendingRequests();
        PendingRequest request = requests.findRequest( id );
        if ( request != null )
        {
            requests.removeRequest( request );
            request.setThread( this );
            request.notifyCallback( aSuccess );
        }
    }

    private PeerTree getTree()
    {
        UserAccount account = app.getAccountManager().getActiveAccount();
        return ( account == null ) ? null : account.getPeerTree();
    }

    /** Sends the local user's status to the other end, and the zone list when forced. */
    public void refresh()
    {
        if ( !connected )
            return;
        UserAccount account = app.getAccountManager().getActiveAccount();
        if ( account != null )
        {
            String message = account.getStatusMessage();
            send( new PeerWrapper( PeerWrapper.STATUS,
                account.getStatus() + "\f" + ( message == null ? "" : message ), dataKey ) );
        }
        if ( forceUpdate )
        {
            forceUpdate = false;
            sendZoneList();
        }
    }

    /**
     * The zones the local user shares with the user at the other end (UserAccount.getZones of its
     * uid: as itself, its group, a friend or anyone), hidden ones left out; one line each
     * "id\tname\tdescription\ttype\tflags".
     */
    public boolean sendZoneList()
    {
        StringBuffer buffer = new StringBuffer();
        UserAccount account = app.getAccountManager().getActiveAccount();
        if ( account != null && uid > 0 )
        {
            java.util.ArrayList zones = account.getZones( uid );
            for ( int i = 0; i < zones.size(); i++ )
            {
                Zone zone = (Zone) zones.get( i );
                if ( zone.isHidden() )
                    continue;
                String description = zone.getDescription().getText();
                buffer.append( zone.getUID() ).append( '\t' )
                    .append( clean( zone.getName() ) ).append( '\t' )
                    .append( clean( description ) ).append( '\t' )
                    .append( zone.getWeb() ).append( '\t' )
                    .append( zone.isLocked() ? 1 : 0 ).append( '\n' );
            }
        }
        return send( new PeerWrapper( PeerWrapper.ZONE_LIST, buffer.toString(), dataKey ) );
    }

    private static String clean( String aText )
    {
        return ( aText == null ) ? "" : aText.replace( '\t', ' ' ).replace( '\n', ' ' );
    }

    /** The zone list of the other end: its zones replace those this link listed before. */
    public void zoneListReceived( String aList )
    {
        PeerTree tree = getTree();
        if ( tree != null && uid > 0 )
        {
            tree.syncExternalZones( uid, this );
            String[] lines = aList.split( "\n" );
            for ( int i = 0; i < lines.length; i++ )
            {
                String[] f = lines[i].split( "\t", -1 );
                if ( f.length < 5 )
                    continue;
                try
                {
                    tree.updateExternalZone( uid, new qnext.client.user.ExternalZone( this,
                        Integer.parseInt( f[0] ), f[1], f[2], Integer.parseInt( f[3] ), Integer.parseInt( f[4] ) ) );
                }
                catch ( NumberFormatException e )
                {
                    // a malformed line is skipped
                }
            }
        }
        if ( requestId != 0 )
            finishRequest( true );
    }

    /** The status of the other end. */
    public void statusReceived( int aState, String aMessage )
    {
        PeerTree tree = getTree();
        if ( tree != null && uid > 0 )
            tree.setPeerState( uid, aState, aMessage );
    }

    /** The data was an answer to a ping (or any frame): the link is alive. */
    public void pingReceived()
    {
        lastReceived = System.currentTimeMillis();
    }

    // ---- closing -------------------------------------------------------------------------------

    /** Closes the link unless it is persistent. */
    public void shutdown()
    {
        if ( persistent )
            return;
        disconnect();
    }

    /** Closes the link, persistent or not, telling the other end. */
    public void disconnect()
    {
        synchronized ( callbacks )
        {
            if ( stopped )
                return;
            stopped = true;
        }
        // a socket handed on is left alone; a text link gets no message of the link's own
        if ( handled )
            return;
        if ( connected && out != null && parser.allowPrefixedData() )
            sendObject( new PeerWrapper( PeerWrapper.BYE ) );
        Socket s = socket;
        if ( s != null )
        {
            try { s.close(); } catch ( IOException e ) { }
        }
        else
            interrupt();
    }

    private void closeLink()
    {
        synchronized ( callbacks )
        {
            if ( closed )
                return;
            closed = true;
        }
        open = false;
        boolean wasConnected = connected;
        connected = false;
        pinger.stopPinging();
        parser.close();
        Socket s = socket;
        // a socket handed on (setHandled) belongs to its new owner
        if ( s != null && !handled )
        {
            try { s.close(); } catch ( IOException e ) { }
        }
        controller.offerResponse( null );
        if ( requestId != 0 )
            finishRequest( false );
        PeerTree tree = getTree();
        if ( tree != null && uid > 0 )
        {
            tree.syncExternalZones( uid, this );
            tree.removeThread( uid, this );
            qnext.client.user.PeerNode node = tree.findNodeByUid( uid );
            if ( node == null || !node.threads.isActive() )
                app.getPeerList().removeUid( uid );
        }
        PeerHandler h;
        synchronized ( this )
        {
            h = handler;
        }
        if ( h != null )
            h.terminate();
        synchronized ( links )
        {
            links.remove( Integer.valueOf( linkId ) );
        }
        if ( owner != null )
            owner.removeThread( this );
        Object[] list;
        synchronized ( callbacks )
        {
            list = callbacks.toArray();
            callbacks.clear();
        }
        for ( int i = 0; i < list.length; i++ )
        {
            try
            {
                ( (ShutDownCallback) list[i] ).threadShutDownCallback( this );
            }
            catch ( RuntimeException e )
            {
                e.printStackTrace();
            }
        }
        if ( wasConnected && reconnectable && persistent && ( !stopped || failed ) && outgoing )
            reconnect();
    }

    /** A persistent link that broke is opened again after the reconnect time. */
    private void reconnect()
    {
        final PeerThread next = new PeerThread( app, null, addresses, uid, idleTimeoutMillis, true, reconnectTimeoutMillis );
        next.setPersistent( true );
        next.setUserObject( userObject );
        Thread timer = new Thread( app.threadGroup, "PeerThread reconnect " + uid )
        {
            public void run()
            {
                try
                {
                    Thread.sleep( reconnectTimeoutMillis );
                    next.start();
                }
                catch ( InterruptedException e )
                {
                    // given up
                }
            }
        };
        timer.setDaemon( true );
        timer.start();
    }

    public String toString()
    {
        return getName() + ( connected ? " connected" : closed ? " closed" : " opening" );
    }

    // ---- parts ---------------------------------------------------------------------------------

    /**
     * Pings the other end while enabled; a link that received nothing for three intervals (or for
     * its idle time) has failed and is closed.
     */
    public final class Pinger extends Thread
    {
        private static final int INTERVAL_MILLIS = 30000;
        private volatile boolean enabled = true;
        private volatile boolean running = true;

        Pinger()
        {
            super( app.threadGroup, "PeerThread pinger" );
            setDaemon( true );
        }

        public void setEnabled( boolean anEnabled )
        {
            enabled = anEnabled;
        }

        public boolean isEnabled()
        {
            return enabled;
        }

        void stopPinging()
        {
            running = false;
            interrupt();
        }

        public void run()
        {
            while ( running && !closed )
            {
                try
                {
                    Thread.sleep( INTERVAL_MILLIS );
                }
                catch ( InterruptedException e )
                {
                    return;
                }
                if ( !running || !connected )
                    continue;
                long idle = System.currentTimeMillis() - lastReceived;
                if ( enabled )
                {
                    if ( idle > 3L * INTERVAL_MILLIS )
                    {
                        failed = true;
                        disconnect();
                        return;
                    }
                    parser.sendPing();
                }
                if ( idleTimeoutMillis > 0 && idle > idleTimeoutMillis && !persistent )
                {
                    shutdown();
                    return;
                }
            }
        }
    }

    /** The socket of the link as the plug-in API sets its options: true when set. */
    public static final class LinkSocket
    {
        private final Socket socket;

        LinkSocket( Socket aSocket )
        {
            socket = aSocket;
        }

        public Socket getSocket()
        {
            return socket;
        }

        public boolean setSendBufferSize( int aSize )
        {
            try
            {
                socket.setSendBufferSize( aSize );
                return true;
            }
            catch ( SocketException | IllegalArgumentException e )
            {
                return false;
            }
        }

        public boolean setReceiveBufferSize( int aSize )
        {
            try
            {
                socket.setReceiveBufferSize( aSize );
                return true;
            }
            catch ( SocketException | IllegalArgumentException e )
            {
                return false;
            }
        }
    }
}
