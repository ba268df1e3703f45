/*
 * Splits an address at its last ':', so "a:b:21" gives host "a:b" and port 21. Both parts are
 * trimmed. A port that is not a number makes parseInt throw NumberFormatException. Without a colon
 * the port is 0, and toString then writes "host:0".
 */
package qnext.client.user;

/**
 * An address written "host:port" (the port alone after the last ':'). Without a port the port is
 * 0.
 */
public class HostPort
{
    private final String host;
    private final int port;

    public HostPort( String address )
    {
        int colon = address.lastIndexOf( ':' );
        if ( colon < 0 )
        {
            host = address.trim();
            port = 0;
        }
        else
        {
            host = address.substring( 0, colon ).trim();
            port = Integer.parseInt( address.substring( colon + 1 ).trim() );
        }
    }

    public HostPort( String host, int port )
    {
        this.host = host;
        this.port = port;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String toString()
    {
        return host + ":" + port;
    }
}
