package qnext.client.user;

/**
 * Names one instance of a peer client service inside a zone: the name of the client service and
 * the local ID of this instance, which keeps the data of several instances apart, and the version
 * of the service that the zone runs (which a client compares with its own).
 */
public class PeerServiceDescriptor
{
    private final String clientName;
    private final int localID;
    private final String clientVersion;

    public PeerServiceDescriptor( String clientName, int localID, String clientVersion )
    {
        this.clientName = clientName;
        this.localID = localID;
        this.clientVersion = clientVersion;
    }

    public String getClientVersion()
    {
        return clientVersion;
    }

    public String getClientName()
    {
        return clientName;
    }

    public int getLocalID()
    {
        return localID;
    }

    public boolean equals( Object other )
    {
        if ( !( other instanceof PeerServiceDescriptor ) )
            return false;
        PeerServiceDescriptor d = (PeerServiceDescriptor) other;
        return localID == d.localID && ( clientName == null ? d.clientName == null : clientName.equals( d.clientName ) );
    }

    public int hashCode()
    {
        return ( clientName == null ? 0 : clientName.hashCode() ) * 31 + localID;
    }

    public String toString()
    {
        return clientName + ":" + localID;
    }
}
