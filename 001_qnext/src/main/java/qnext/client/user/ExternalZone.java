package qnext.client.user;

import qnext.client.server.PeerThread;

/**
 * A zone that a connected peer client offers to this user, as its thread reported it. The same
 * zone may come over several threads of the peer, one entry each.
 */
public class ExternalZone
{
    private final PeerThread thread;
    private final int id;
    private final String name;
    private final String description;
    private final int type;
    private final int flags;

    public ExternalZone( PeerThread aThread, int aId, String aName, String aDescription, int aType, int aFlags )
    {
        thread = aThread;
        id = aId;
        name = aName;
        description = aDescription;
        type = aType;
        flags = aFlags;
    }

    public PeerThread getThread()
    {
        return thread;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public int getType()
    {
        return type;
    }

    public int getFlags()
    {
        return flags;
    }

    public String toString()
    {
        return name;
    }
}
