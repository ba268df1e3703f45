package qnext.client.user;

/**
 * The shared information of a Qnext user: besides the common values, the addresses it can be
 * reached at (IP list), whether it serves as a proxy, its connect attributes, its state with the
 * state's message, and its session ID.
 */
public class PeerInfoClient extends PeerInfo
{
    private String ip = "0.0.0.0-0:0.0.0.0-0";
    private boolean superProxy = false;
    private int connectAttributes = 0;
    private int state = 0;
    private String stateMessage = null;
    private int sessionID = 0;

    public PeerInfoClient( String name, int uid )
    {
        super( name, uid );
    }

    public synchronized String getIP()
    {
        return ip;
    }

    public synchronized void setIP( String ip )
    {
        this.ip = ip == null ? "" : ip;
    }

    public synchronized boolean isSuperProxy()
    {
        return superProxy;
    }

    public synchronized void setSuperProxy( boolean superProxy )
    {
        this.superProxy = superProxy;
    }

    public synchronized int getConnectAttributes()
    {
        return connectAttributes;
    }

    public synchronized void setConnectAttributes( int connectAttributes )
    {
        this.connectAttributes = connectAttributes;
    }

    public synchronized int getState()
    {
        return state;
    }

    public synchronized String getStateMessage()
    {
        return stateMessage;
    }

    public synchronized void setState( int state, String message )
    {
        this.state = state;
        this.stateMessage = message;
    }

    public synchronized int getSessionID()
    {
        return sessionID;
    }

    public synchronized void setSessionID( int sessionID )
    {
        this.sessionID = sessionID;
    }

    public synchronized PeerInfo share()
    {
        PeerInfoClient copy = new PeerInfoClient( getName(), getUID() );
        copyTo( copy );
        copy.ip = ip;
        copy.superProxy = superProxy;
        copy.connectAttributes = connectAttributes;
        copy.state = state;
        copy.stateMessage = stateMessage;
        copy.sessionID = sessionID;
        return copy;
    }

    /**
     * Also takes over the other's addresses and session when this info has none.
     */
    public synchronized void merge( PeerInfo other )
    {
        super.merge( other );
        if ( other instanceof PeerInfoClient && other != this )
        {
            PeerInfoClient client = (PeerInfoClient) other;
            if ( ip.length() == 0 || ip.equals( "0.0.0.0-0:0.0.0.0-0" ) )
                ip = client.getIP();
            if ( sessionID == 0 )
                sessionID = client.getSessionID();
            superProxy = superProxy || client.isSuperProxy();
        }
    }
}
