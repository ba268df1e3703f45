package qnext.client.user;

import java.util.ArrayList;

/**
 * Reads the address lists the server gives for a user: entries "ip-port" joined by ':', the
 * reported address first and the detected one second. A user that cannot be reached directly
 * has a list that starts with ':' (an empty first entry), followed by the reported and detected
 * addresses of each proxy route (the fallback addresses).
 */
public final class AddressUtil
{
    private AddressUtil()
    {
    }

    /**
     * The entries as "ip:port", the empty first entry of an indirect list kept, so the second
     * entry stays the second address. Without fallback, the proxy routes are left out.
     */
    public static String[] splitAddresses( String ipList, boolean includeFallback )
    {
        if ( ipList == null )
            return new String[0];
        String[] parts = ipList.split( ":", -1 );
        int count = parts.length;
        if ( !includeFallback )
            count = Math.min( count, requiresProxy( ipList ) ? 3 : 2 );
        ArrayList result = new ArrayList();
        for ( int i = 0; i < count; i++ )
        {
            String part = parts[i].trim();
            int dash = part.lastIndexOf( '-' );
            result.add( dash < 0 ? part : part.substring( 0, dash ) + ":" + part.substring( dash + 1 ) );
        }
        return (String[]) result.toArray( new String[result.size()] );
    }

    /**
     * The addresses of the list, as splitAddresses gives them.
     */
    public static String[] parseIPs( String ipList, boolean includeFallback )
    {
        return splitAddresses( ipList, includeFallback );
    }

    /**
     * True when the user cannot be reached directly (the list starts with ':').
     */
    public static boolean requiresProxy( String ipList )
    {
        return ipList != null && ipList.startsWith( ":" );
    }

    public static boolean hasDirectAddress( String ipList )
    {
        return ipList != null && ipList.length() > 0 && !requiresProxy( ipList );
    }
}
