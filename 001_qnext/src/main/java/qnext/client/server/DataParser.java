package qnext.client.server;

import java.util.Base64;

/**
 * The parser of a peer link's data. The base takes the link's own messages (hello, ping, status,
 * zone list: PeerWrapper ids 1..18); subclasses add their protocol (ZoneParser the zones,
 * HTTPData HTTP on the client's port). parseData is true for data it took.
 */
public class DataParser
{
    /** The link whose data this parser reads */
    protected PeerThread context;

    private volatile boolean closed;

    public void setThread( PeerThread aThread )
    {
        context = aThread;
    }

    public String getName()
    {
        return "PeerLink Parser";
    }

    /** Asks the other end for a sign of life (the link's pinger calls it). */
    public void sendPing()
    {
        context.send( (Object) new PeerWrapper( PeerWrapper.PING ) );
    }

    /** The link closed: the parser takes no more data. */
    public void close()
    {
        closed = true;
    }

    /** True when the data goes in frames (a type and a length before it); false for raw text links */
    public boolean allowPrefixedData()
    {
        return true;
    }

    /** True for data this parser can read: the link's messages */
    public boolean isParseable( Object data )
    {
        return data instanceof PeerWrapper;
    }

    public boolean parseData( Object data_in )
    {
        if ( closed || !( data_in instanceof PeerWrapper ) )
            return false;
        PeerWrapper pw = (PeerWrapper) data_in;
        switch ( pw.getMessageID() )
        {
            case PeerWrapper.HELLO:
            case PeerWrapper.HELLO_ACK:
                return handleHello( pw );
            case PeerWrapper.PING:
                context.pingReceived();
                context.send( (Object) new PeerWrapper( PeerWrapper.PONG ) );
                return true;
            case PeerWrapper.PONG:
                context.pingReceived();
                return true;
            case PeerWrapper.BYE:
                context.setPersistent( false );
                context.shutdown();
                return true;
            case PeerWrapper.STATUS:
                return handleStatus( pw.getStringData( context.dataKey ) );
            case PeerWrapper.ZONE_LIST_REQUEST:
                context.sendZoneList();
                return true;
            case PeerWrapper.ZONE_LIST:
                context.zoneListReceived( pw.getStringData( context.dataKey ) );
                return true;
        }
        return false;
    }

    /** "uid\fname[\fkey]": the hello is plain, its answer enciphered with the key. */
    private boolean handleHello( PeerWrapper pw )
    {
        boolean hello = pw.getMessageID() == PeerWrapper.HELLO;
        String[] fields = pw.getStringData( hello ? null : context.dataKey ).split( "\f", -1 );
        if ( fields.length < 2 || ( hello && fields.length < 3 ) )
            return false;
        try
        {
            int uid = Integer.parseInt( fields[0] );
            byte[] key = hello ? Base64.getDecoder().decode( fields[2] ) : context.dataKey;
            context.identify( uid, fields[1], key );
            return true;
        }
        catch ( IllegalArgumentException e )
        {
            return false;
        }
    }

    private boolean handleStatus( String data )
    {
        int split = data.indexOf( '\f' );
        if ( split < 0 )
            return false;
        try
        {
            context.statusReceived( Integer.parseInt( data.substring( 0, split ) ), data.substring( split + 1 ) );
            return true;
        }
        catch ( NumberFormatException e )
        {
            return false;
        }
    }
}
