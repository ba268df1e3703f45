package qnext.client.http;

/**
 * One HTTP exchange between two peers: the request read from the peer, the response going back,
 * the uids of the peer that asked (source) and of the one asked (destination), and the session
 * the request came over.
 */
public class HTTPConnect
{
    public Request request;
    public Response response;

    private final int sourceUID;
    private final int destinationUID;
    private final int sessionID;

    public HTTPConnect( Request request, Response response, int sourceUID, int destinationUID, int sessionID )
    {
        this.request = request;
        this.response = response;
        this.sourceUID = sourceUID;
        this.destinationUID = destinationUID;
        this.sessionID = sessionID;
    }

    public int getSourceUID()
    {
        return sourceUID;
    }

    public int getDestinationUID()
    {
        return destinationUID;
    }

    public int getSessionID()
    {
        return sessionID;
    }

    /** the path of the requested URL */
    public String getResource()
    {
        return request.getResource();
    }
}
