package qnext.client.user;

/**
 * An invitation sent to someone (by id) and when it was sent.
 */
public class Invitation
{
    private final String id;
    private long time;

    public Invitation( String id, long time )
    {
        this.id = id;
        this.time = time;
    }

    public String getId()
    {
        return id;
    }

    public long getTime()
    {
        return time;
    }

    public long getSentTime()
    {
        return time;
    }

    public void setTime( long time )
    {
        this.time = time;
    }
}
