/*
 * Parses traffic on a peer connection that is either an HTTP request or a child-connect handshake
 * beginning with PROTOCOL_ID. isParseable accepts such strings after the superclass gets the first
 * chance. parseData routes handshakes to handleChildConnect and passes everything else to one
 * HttpClient, created on first use and kept for the life of the parser. setConnectionInfo must run
 * before the first request or handshake that builds an HttpClient, because the uid and name are
 * copied into it at construction. close shuts that client down if one was made.
 */
package qnext.client.server.parser;

import java.net.Socket;
import java.util.StringTokenizer;

import qnext.client.http.HttpClient;
import qnext.client.server.DataParser;

/**
 * Data parser for HTTP protocol
 */
public class HTTPData extends DataParser
{
    public static final byte[] key = new byte[]{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    private static final String PROTOCOL_ID = "QNHTTPAPPL";

    private int localUid;
    private String localName;
    private HttpClient httpHandler;

    public HTTPData()
    {
        this.httpHandler = null;
        this.localUid = 0;
        this.localName = null;
    }

    /**
     * Only stores the values; an HttpClient that already exists keeps the uid and name it was
     * built with.
     */
    public void setConnectionInfo( int uid, String local_name )
    {
        localUid = uid;
        localName = local_name;
    }

    @Override
    public String getName()
    { return "PeerLink HTTP Parser"; }

    @Override
    public void sendPing()
    {
        // Rather than sending a ping, this turns pinging off for the whole session.
        context.getSession().setPingEnabled(false);
    }

    @Override
    public void close()
    {
        if( httpHandler != null )
            httpHandler.shutdown();
    }

    @Override
    public boolean allowPrefixedData()
    { return false; }

    @Override
    public boolean isParseable( Object data )
    {
        // The superclass is asked first, so its data types never reach the string checks below.
        if( super.isParseable(data) )
        {
            return true;
        } else if( data instanceof String )
        {
            String s = (String)data;
            // "HTTP/1." may appear anywhere, such as in a request line, while the handshake prefix
            // must start the string.
            if( s.indexOf("HTTP/1.") >= 0 ) {
                return true;
            } else if( s.startsWith(PROTOCOL_ID) ) {
                return true;
            }
        }
        return false;
    }

    private boolean handleChildConnect( String data )
    {
        // Never changes, so every path that reaches the end returns false.
        boolean reprocess = false;

        StringTokenizer tok = new StringTokenizer( data, ":" );
        // StringTokenizer skips empty fields, so "QNHTTPAPPL::peer:12" yields three tokens and is
        // rejected, as is any name that itself contains a colon.
        if( tok.countTokens() != 4 )
        {
            System.out.println("HTTP child connect: Invalid format");
            return false;
        }

        try
        {
            String type_id = tok.nextToken().trim();
            String from_uid = tok.nextToken().trim();
            String from_name = tok.nextToken().trim();
            String pid_str = tok.nextToken().trim();

            if( context.getApplication().isDebugEnabled("http") )
            {
                System.out.println("HTTP child connect tokens: "+
                    type_id+" "+from_uid+" "+from_name+" "+pid_str);
            }

            // The prefix check in parseData is case-sensitive, but this comparison ignores case.
            if( type_id.equalsIgnoreCase(PROTOCOL_ID) == false )
            {
                if( context.getApplication().isDebugEnabled("http") )
                    System.out.println("HTTP child connect: Invalid type ID");
                return false;
            }
            // A non-numeric pid or uid throws NumberFormatException, which the catch below turns
            // into a false return.
            int pid = Integer.parseInt(pid_str);
            int suid = Integer.parseInt(from_uid);

            // A uid of 0 or the local user's own uid is served here; any other uid is handed
            // whole, as the original string, to a fresh proxying HttpClient. For
            // "QNHTTPAPPL:0:peer:12" the uid is 0, so the code looks for a local process waiting
            // on name "peer" and pid 12.
            if( (context.getApplication().getUser().getUID() != suid) && (suid != 0) )
            {
                if( context.getApplication().isDebugEnabled("http") )
                {
                    System.out.println("Spawning proxy for private http connect: "+
                        suid);
                }
                HttpClient proxyHandler = new HttpClient(
                    context,localUid,localName);
                return proxyHandler.proxyConnect(suid,data);
            }

            // search for a process waiting for this connection
            HttpClient process = context.getApplication().peerHandler.resolveChildConnect(
                from_name,pid);
            if( process == null )
            {
                if( context.getApplication().isDebugEnabled("http") )
                    System.out.println("HTTP child connect: No registered connect found");
                return false;
            } else {
                if( context.getApplication().isDebugEnabled("http") )
                   System.out.println("HTTP child connect: Process found");
                // we've got the socket, so tell the client to shutdown
                Socket socket = context.getSocketHandler().getSocket();
                // The session is deactivated and marked handled before the socket is passed on, so
                // from here on the child processor alone uses it.
                context.getSession().setActive(false);
                context.setHandled(true);
                // hand the child connection to the processor, and we're done
                process.getProcessor().processChildConnection(
                    process.getConnectionId(),pid,socket);
            }
        } catch( Exception ex ) {
            if( context.getApplication().isDebugEnabled("http") )
                System.out.println("HTTP child connect: "+ex.getMessage());
            return false;
        }
        return reprocess;
    }

    @Override
    public boolean parseData( Object received )
    {
        if( super.parseData(received) == true )
        {
            return true;
        }

        // Anything the superclass declined is assumed to be a String, as isParseable only admits
        // Strings beyond the superclass's own types.
        String data = (String)received;
        if( data.startsWith(PROTOCOL_ID) )
        {
            return handleChildConnect(data);
        }

        try
        {
            if( httpHandler == null )
            {
                // If construction throws, nothing is stored, so the next call tries again.
                httpHandler = new HttpClient(context,localUid,localName);
            }
        } catch( Exception ex ) {
            ex.printStackTrace();
            return false;
        }

        return httpHandler.handleRequest(data);
    }
}
