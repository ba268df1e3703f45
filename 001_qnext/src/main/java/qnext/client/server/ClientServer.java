package qnext.client.server;

import com.zalrelix.commonutil.io.stream.StreamUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.internal.PeerResponse;
import qnext.client.internal.PulseResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.request.UserRedirectRequest;
import qnext.client.user.HostPort;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;

/**
 * The client's own server: takes the connections contacts open to this client, each a peer link
 * (PeerThread) in its thread list, shown under one node of the client's peer link model.
 */
public class ClientServer implements Runnable
{
    /** An incoming link that says nothing for this long is closed */
    public static final int IDLE_TIMEOUT_MILLIS = 1000 * 60 * 10;
    /** Delay of the first pulse, and of the next ones while no contact waits for a link */
    public static final int FIRST_PULSE_MILLIS = 5000;

    private final ClientContext app;
    private final PeerThreadList threads;
    private DefaultMutableTreeNode threadsNode;
    private ServerSocket serverSocket;
    private Thread acceptor;
    private Thread pulse;
    private volatile boolean closed;

    public ClientServer( ClientContext anApp )
    {
        app = anApp;
        threads = new PeerThreadList( this );
    }

    public ClientContext getApp()
    {
        return app;
    }

    public PeerThreadList getThreads()
    {
        return threads;
    }

    /** The node the links of this server are listed under in the client's peer link model */
    public synchronized DefaultMutableTreeNode getThreadsNode()
    {
        if ( threadsNode == null )
            threadsNode = app.peerThreads.getTreeModel().addGroup( "Connections", -1 );
        return threadsNode;
    }

    /** Listens on the port (0: any free port) and returns the port taken. */
    public synchronized int start( int aPort ) throws IOException
    {
        if ( serverSocket != null )
            return serverSocket.getLocalPort();
        ServerSocket socket = new ServerSocket();
        try
        {
            socket.setReuseAddress( true );
            socket.bind( new InetSocketAddress( aPort ) );
        }
        catch ( IOException e )
        {
            StreamUtil.close( socket );
            throw e;
        }
        serverSocket = socket;
        closed = false;
        acceptor = new Thread( app.threadGroup, this, "ClientServer " + socket.getLocalPort() );
        acceptor.setDaemon( true );
        acceptor.start();
        return socket.getLocalPort();
    }

    /** The port listened on, or -1 when not listening */
    public synchronized int getPort()
    {
        return ( serverSocket == null ) ? -1 : serverSocket.getLocalPort();
    }

    public void run()
    {
        ServerSocket socket;
        synchronized ( this )
        {
            socket = serverSocket;
        }
        while ( !closed && socket != null )
        {
            try
            {
                Socket s = socket.accept();
                threads.addThread( s, true, IDLE_TIMEOUT_MILLIS, false, 0,
                    new HostPort( s.getInetAddress().getHostAddress(), s.getPort() ) );
            }
            catch ( IOException e )
            {
                if ( closed )
                    return;
            }
        }
    }

    /**
     * Starts the pulse (once): soon until a contact waits for a link (the contact list comes after
     * the log-on), then as the server's answer says.
     */
    public synchronized void startPulse()
    {
        if ( pulse != null )
            return;
        pulse = new Thread( app.threadGroup, "Pulse" )
        {
            public void run()
            {
                for ( int delay = FIRST_PULSE_MILLIS;; delay = pulse() )
                {
                    try { Thread.sleep( delay ); } catch ( InterruptedException e ) { return; }
                }
            }
        };
        pulse.setDaemon( true );
        pulse.start();
    }

    /**
     * Asks the server where the contacts without a live link are and links to those on line
     * (Qnext clients); returns the delay of the next pulse.
     */
    public int pulse()
    {
        if ( !app.getAccountManager().hasActiveAccount() )
            return FIRST_PULSE_MILLIS;
        PeerTree tree = app.getAccountManager().getPeerTree();
        PeerNode[] nodes = tree.getFriendsNode().getDescendents();
        ArrayList uids = new ArrayList();
        for ( int i = 0; i < nodes.length; i++ )
        {
            Integer uid = Integer.valueOf( nodes[i].getUID() );
            if ( nodes[i] instanceof PeerNodeClient && nodes[i].hasDirectConnection() && !nodes[i].isOnline()
                && uid.intValue() != app.getOwnUid() && !uids.contains( uid ) )
                uids.add( uid );
        }
        if ( uids.isEmpty() )
            return FIRST_PULSE_MILLIS;
        ServerResponse response = app.server.userRedirect( uids );
        if ( response == null || response.getErrorCode() != 1 )
            return UserRedirectRequest.DEFAULT_PULSE_INTERVAL;
        PulseResponse answer = (PulseResponse) response.getServerData();
        for ( int i = 0; i < answer.peers.length; i++ )
        {
            PeerResponse peer = answer.peers[i];
            PeerNode node = tree.findNodeByUid( peer.UID );
            if ( peer.online == 0 || peer.clientType != 0 || !( node instanceof PeerNodeClient ) )
                continue;
            PeerNodeClient client = (PeerNodeClient) node;
            client.setConnectAttributes( peer.attributes );
            client.setIP( peer.ipList );
            client.setSessionID( peer.sessionID );
            app.connectPeer( client, 0, 0 );
        }
        return answer.nextPulse;
    }

    /**
     * Closes the links to the contact of that uid and opens a new one where the server says the
     * contact is (ClientContext.resetPeer); aForce closes persistent links too.
     */
    public void resetPeerConnection( int aUid, qnext.client.user.PeerNodeClient aNode, boolean aForce )
    {
        qnext.client.user.PeerNode node = ( aNode != null ) ? aNode
            : app.getAccountManager().getPeerTree().findNodeByUid( aUid );
        if ( node == null )
            return;
        if ( aForce )
            node.threads.closeAll( false, true, true );
        app.resetPeer( node );
    }

    /**
     * Closes every link of the client (the persistent ones too with aForce): the links this
     * server took and those the client opened.
     */
    public void resetConnections( boolean aForce )
    {
        PeerThread[] list = PeerThread.getLinks();
        for ( int i = 0; i < list.length; i++ )
        {
            if ( list[i].getContext() != app )
                continue;
            if ( aForce )
                list[i].setPersistent( false );
            list[i].shutdown();
        }
    }

    /** Stops listening and closes the links it took. */
    public void close()
    {
        ServerSocket socket;
        synchronized ( this )
        {
            closed = true;
            socket = serverSocket;
            serverSocket = null;
        }
        if ( socket != null )
        {
            try { socket.close(); } catch ( IOException e ) { }
        }
        Object[] list = threads.getThreads();
        for ( int i = 0; i < list.length; i++ )
        {
            PeerThread thread = (PeerThread) list[i];
            thread.setPersistent( false );
            thread.disconnect();
        }
    }
}
