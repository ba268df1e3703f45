package qnext.client.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * An HTTP request read from a stream: request line, headers, and the body as the Content-Length
 * or the chunked transfer coding gives it. Parameters come from the query of the URL and, for a
 * url-encoded form, from the body; any other body is a binary query.
 */
public class Request
{
    private String method = "";
    private String resource = "/";

    /** header values by lower-case name */
    private final Hashtable headers = new Hashtable();

    /** decoded parameter values by name; the first of repeated names is kept */
    private final Hashtable params = new Hashtable();

    private byte[] body = null;

    /**
     * Reads one request from the stream, leaving the stream after its body.
     */
    public Request( InputStream in ) throws IOException
    {
        String line = readLine( in );
        while ( line != null && line.length() == 0 )
            line = readLine( in );
        if ( line == null )
            throw new IOException( "no request" );

        String[] parts = line.split( " " );
        if ( parts.length < 2 )
            throw new IOException( "bad request line: " + line );
        method = parts[0].toUpperCase();
        String uri = parts[1];

        while ( (line = readLine( in )) != null && line.length() > 0 )
        {
            int colon = line.indexOf( ':' );
            if ( colon > 0 )
                putHeader( line.substring( 0, colon ).trim(), line.substring( colon + 1 ).trim() );
        }

        int q = uri.indexOf( '?' );
        resource = decode( (q < 0 ? uri : uri.substring( 0, q )).replace( "+", "%2B" ), "UTF-8" );
        if ( q >= 0 )
            addParams( uri.substring( q + 1 ), "UTF-8" );

        String length = getHeader( "Content-Length" );
        String transfer = getHeader( "Transfer-Encoding" );
        if ( transfer != null && transfer.toLowerCase().indexOf( "chunked" ) >= 0 )
            body = readChunked( in );
        else if ( length != null )
            body = readFully( in, Integer.parseInt( length.trim() ) );

        if ( body != null && isForm() )
        {
            String charset = getEncoding();
            addParams( new String( body, "ISO-8859-1" ), charset != null ? charset : "UTF-8" );
        }
    }

    public String getMethod()
    {
        return method;
    }

    /** the decoded path of the requested URL */
    public String getResource()
    {
        return resource;
    }

    /** Makes the path one within the service of its first part: "/PLFTSRV/a" becomes "/a". */
    void enterService()
    {
        int end = resource.indexOf( '/', 1 );
        resource = end < 0 ? "/" : resource.substring( end );
    }

    /** the header's value, found without regard to case; null if absent */
    public String getHeader( String name )
    {
        return (String) headers.get( name.toLowerCase() );
    }

    public void putHeader( String name, String value )
    {
        headers.put( name.toLowerCase(), value );
    }

    public String getParam( String name )
    {
        return (String) params.get( name );
    }

    public int countParams()
    {
        return params.size();
    }

    public boolean isMultipart()
    {
        String type = getHeader( "Content-Type" );
        return type != null && type.toLowerCase().startsWith( "multipart/form-data" );
    }

    /** whether the request has a body other than a url-encoded form */
    public boolean isBinaryQuery()
    {
        return body != null && !isForm();
    }

    /** the body of the request when it is a binary query, else null */
    public byte[] getBinaryQuery()
    {
        return isBinaryQuery() ? body : null;
    }

    /** the charset named by the Content-Type header, or null */
    public String getEncoding()
    {
        String type = getHeader( "Content-Type" );
        if ( type == null )
            return null;
        String[] attrs = type.split( ";" );
        for ( int i = 1; i < attrs.length; i++ )
        {
            String a = attrs[i].trim();
            if ( a.toLowerCase().startsWith( "charset=" ) )
                return a.substring( 8 ).replace( "\"", "" ).trim();
        }
        return null;
    }

    private boolean isForm()
    {
        String type = getHeader( "Content-Type" );
        return type != null && type.toLowerCase().startsWith( "application/x-www-form-urlencoded" );
    }

    private void addParams( String query, String charset )
    {
        String[] pairs = query.split( "&" );
        for ( int i = 0; i < pairs.length; i++ )
        {
            if ( pairs[i].length() == 0 )
                continue;
            int eq = pairs[i].indexOf( '=' );
            String name = decode( eq < 0 ? pairs[i] : pairs[i].substring( 0, eq ), charset );
            String value = eq < 0 ? "" : decode( pairs[i].substring( eq + 1 ), charset );
            if ( !params.containsKey( name ) )
                params.put( name, value );
        }
    }

    private static String decode( String s, String charset )
    {
        try
        {
            return URLDecoder.decode( s, charset );
        }
        catch ( Exception e )
        {
            // a malformed escape leaves the text as it came
            return s;
        }
    }

    /** one line without its CR LF, in ISO-8859-1; null at the end of the stream */
    private static String readLine( InputStream in ) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int c;
        while ( (c = in.read()) >= 0 )
        {
            if ( c == '\n' )
                break;
            if ( c != '\r' )
                sb.append( (char) c );
        }
        if ( c < 0 && sb.length() == 0 )
            return null;
        return sb.toString();
    }

    private static byte[] readFully( InputStream in, int length ) throws IOException
    {
        byte[] data = new byte[length];
        int off = 0;
        while ( off < length )
        {
            int count = in.read( data, off, length - off );
            if ( count < 0 )
                throw new IOException( "request body ended after " + off + " of " + length + " bytes" );
            off += count;
        }
        return data;
    }

    private static byte[] readChunked( InputStream in ) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ( true )
        {
            String line = readLine( in );
            if ( line == null )
                throw new IOException( "chunked body ended early" );
            int semi = line.indexOf( ';' );
            int size = Integer.parseInt( (semi < 0 ? line : line.substring( 0, semi )).trim(), 16 );
            if ( size == 0 )
                break;
            out.write( readFully( in, size ) );
            readLine( in );
        }
        // trailer lines up to the empty line
        String line;
        while ( (line = readLine( in )) != null && line.length() > 0 )
            ;
        return out.toByteArray();
    }
}
