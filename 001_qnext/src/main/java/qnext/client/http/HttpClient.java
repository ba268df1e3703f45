package qnext.client.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import qnext.client.implement.HTTPService;
import qnext.client.server.PeerThread;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.services.DefaultServer;

/**
 * The HTTP session of a peer link (the link's HTTP parser, HTTPData): each request that comes
 * over the link goes to the service or HTTP application it names, as the first part of its path
 * ("/PLFTSRV/index.html" goes to the service of identification PLFTSRV, as its "/index.html"), and the reply goes back
 * over the link. The session keeps the service and connection of its last request, which a child
 * connection of the same service is handed to (ChildConnectPool, HTTPData).
 */
public class HttpClient
{
    private final PeerThread link;
    private final int localUid;
    private final String localName;
    private HTTPService processor = null;
    private HTTPConnect connection = null;
    private boolean closed = false;

    /**
     * @param link the peer link the requests come over
     * @param localUid the uid of the local user, who serves the requests
     * @param localName the name of the local user
     */
    public HttpClient( PeerThread link, int localUid, String localName )
    {
        this.link = link;
        this.localUid = localUid;
        this.localName = localName;
    }

    public String getLocalName()
    { return localName; }

    /** The service or HTTP application of the last request, or null. */
    public synchronized HTTPService getProcessor()
    { return processor; }

    /** The service the session serves, by which its child connections are registered. */
    public synchronized HTTPService getConnectionInfo()
    { return processor; }

    /** The connection (request and reply) of the last request, or null. */
    public synchronized HTTPConnect getConnectionId()
    { return connection; }

    /**
     * Serves one request that came over the link: the service named by the path answers it
     * (processResourceRequest for a path that names a file, else processGet or processPost by the
     * method); a path of no
     * service, or a request no service answers, gets "404 Not Found".
     *
     * @return false once the session is shut down, or when the request can't be read or the
     *         reply can't be sent
     */
    public boolean handleRequest( String data )
    {
        if ( closed )
            return false;
        Request request;
        try
        {
            request = new Request( new ByteArrayInputStream( data.getBytes( StandardCharsets.ISO_8859_1 ) ) );
        }
        catch ( IOException e )
        {
            return false;
        }
        Response response = new Response( new LinkOutputStream(), request );
        HTTPService service = findService( request.getResource() );
        if ( service != null )
            request.enterService();
        HTTPConnect connect = new HTTPConnect( request, response, link.getPeerUid(), localUid, link.getLinkId() );
        synchronized ( this )
        {
            if ( closed )
                return false;
            if ( service != null )
                processor = service;
            connection = connect;
        }
        boolean answered = false;
        if ( service != null )
        {
            answered = ( !request.getResource().endsWith( "/" ) && service.processResourceRequest( connect ) )
                || ( "POST".equalsIgnoreCase( request.getMethod() ) ? service.processPost( connect ) : service.processGet( connect ) );
        }
        return answered || response.commit( "HTTP/1.1 404 Not Found", false );
    }

    /**
     * Hands a private HTTP connect meant for another user on to that user's link: the local
     * client relays it.
     *
     * @return false when there is no link to the user or it can't be sent
     */
    public boolean proxyConnect( int uid, String data )
    {
        PeerThread target = link.getContext().getPeerThread( uid );
        return target != null && target.sendString( data );
    }

    /** Ends the session: later requests are refused. */
    public synchronized void shutdown()
    {
        closed = true;
        processor = null;
        connection = null;
    }

    /**
     * The HTTP application of the identification in the path's first part, else the running
     * service of that identification of a zone the peer may reach (a zone shared on the web, for
     * anyone), or null.
     */
    private HTTPService findService( String resource )
    {
        if ( resource == null )
            return null;
        String path = resource.startsWith( "/" ) ? resource.substring( 1 ) : resource;
        int end = path.indexOf( '/' );
        String id = end < 0 ? path : path.substring( 0, end );
        Object service = link.getContext().getHTTPApplicationTemplates().getTemplate( id );
        Zone[] zones = link.getContext().getAccountManager().getActiveAccount().getZones().getZones();
        for ( int i = 0; !( service instanceof HTTPService ) && i < zones.length; i++ )
        {
            ZoneInstance instance = zones[i].getInstance( link.getContext(), false );
            if ( instance != null && id.equals( instance.getServiceName() ) && ( zones[i].isWebShared()
                || link.getContext().getZoneController().find( link.getPeerUid(), zones[i].getUID() ) != null ) )
                service = instance.startService();
        }
        // the support level readies a sharing service's web pages (its handler of the requests)
        if ( service instanceof DefaultServer )
            ( (DefaultServer) service ).getSupportLevel();
        return service instanceof HTTPService ? (HTTPService) service : null;
    }

    /** Sends what the reply wrote over the link, each time the reply flushes. */
    private final class LinkOutputStream extends OutputStream
    {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public void write( int b )
        { buffer.write( b ); }

        public void write( byte[] b, int off, int len )
        { buffer.write( b, off, len ); }

        public void flush() throws IOException
        {
            if ( buffer.size() == 0 )
                return;
            byte[] data = buffer.toByteArray();
            buffer.reset();
            if ( !link.sendBytes( data, 0, data.length ) )
                throw new IOException( "the link is closed" );
        }
    }
}
