package qnext.client.server.parser;

import qnext.client.server.ClientContext;
import qnext.client.server.DataParser;
import qnext.client.server.PeerThread;

/**
 * The parser of a link as the zone parser reads it: the link (thread) and the client it belongs
 * to (getContext); the link's own messages are the base's.
 */
public class PeerData extends DataParser
{
    /** The link whose data this parser reads */
    protected PeerThread thread;

    public void setThread( PeerThread aThread )
    {
        super.setThread( aThread );
        thread = aThread;
    }

    public PeerThread getThread()
    {
        return thread;
    }

    public ClientContext getContext()
    {
        return thread.getContext();
    }
}
