package qnext.client.http;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The reply to one request. Headers added with addHeader and text given to out() are held until
 * commit writes them under a status line; send writes a whole 200 reply with its content, or,
 * given only bytes, writes those bytes as they are (the parts of a body sent after its head).
 */
public class Response
{
    private static final String CRLF = "\r\n";

    private final OutputStream out;
    private final Request request;

    /** name and value pairs in the order added */
    private final List headers = new ArrayList();

    private final StringBuffer text = new StringBuffer();

    public Response( OutputStream out, Request request )
    {
        this.out = out;
        this.request = request;
    }

    public void addHeader( String name, String value )
    {
        headers.add( new String[] { name, value } );
    }

    /** adds to the text that commit sends as the body */
    public void out( String s )
    {
        text.append( s );
    }

    public void out( StringBuffer sb )
    {
        text.append( sb );
    }

    /**
     * Writes the status line (such as "HTTP/1.1 404 Not Found"), the headers and the text given
     * to out() as the body, in UTF-8. With close the connection is marked to end after it.
     * 
     * @return false if the reply could not be written
     */
    public boolean commit( String statusLine, boolean close )
    {
        try
        {
            byte[] body = text.toString().getBytes( "UTF-8" );
            text.setLength( 0 );
            writeHead( statusLine.trim(), body.length, close );
            out.write( body );
            out.flush();
            return true;
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    /**
     * Writes a 200 reply of the given type, last modified at the given time. With data null only
     * the head goes out (a Content-Length or chunked coding given by addHeader then tells the
     * body that follows through send(byte[])).
     * 
     * @return false if the reply could not be written
     */
    public boolean send( byte[] data, String contentType, long lastModified, boolean close )
    {
        try
        {
            if ( contentType != null )
                addHeader( "Content-Type", contentType );
            addHeader( "Last-Modified", formatDate( lastModified ) );
            writeHead( "HTTP/1.1 200 OK", data == null ? -1 : data.length, close );
            if ( data != null )
                out.write( data );
            out.flush();
            return true;
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    /**
     * Writes the bytes as they are.
     * 
     * @return false if they could not be written
     */
    public boolean send( byte[] data )
    {
        try
        {
            out.write( data );
            out.flush();
            return true;
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    /** the head, with a Content-Length of length unless one is set, the body is chunked or length < 0 */
    private void writeHead( String statusLine, long length, boolean close ) throws IOException
    {
        StringBuilder sb = new StringBuilder( statusLine ).append( CRLF );
        boolean hasLength = false;
        for ( int i = 0; i < headers.size(); i++ )
        {
            String[] h = (String[]) headers.get( i );
            if ( h[0].equalsIgnoreCase( "Content-Length" ) || h[0].equalsIgnoreCase( "Transfer-Encoding" ) )
                hasLength = true;
            if ( !h[0].equalsIgnoreCase( "Connection" ) )
                sb.append( h[0] ).append( ": " ).append( h[1] ).append( CRLF );
        }
        headers.clear();
        if ( !hasLength && length >= 0 )
            sb.append( "Content-Length: " ).append( length ).append( CRLF );
        String connection = ( request != null ) ? request.getHeader( "Connection" ) : null;
        boolean keepAlive = !close && connection != null && connection.equalsIgnoreCase( "Keep-Alive" );
        sb.append( "Connection: " ).append( keepAlive ? "Keep-Alive" : "close" ).append( CRLF );
        sb.append( CRLF );
        out.write( sb.toString().getBytes( "ISO-8859-1" ) );
    }

    private static String formatDate( long time )
    {
        SimpleDateFormat f = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US );
        f.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        return f.format( new Date( time ) );
    }
}
