/*
 * Ban entry in the ban tree that adds a ban time and a reason to a Node. Two bans are equal only
 * when time, reason and Node's deep equality all match. A null reason reads as an empty string, so
 * null and "" count as the same reason.
 */
package qnext.client.server.storage;

/**
 * Represents a ban entry
 */
public class NodeBan extends Node
{
    private long time;
    private String reason;

    public NodeBan( String name,int uid,long time,String reason )
    {
        super(name,uid);
        this.time = time;
        this.reason = reason;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof NodeBan )
        {
            NodeBan other = (NodeBan)obj;
            // Both sides use getReason, so a null reason never throws here.
            if( time == other.time && getReason().equals(other.getReason()) )
            {
                return super.equals(obj);
            }
        }
        return false;
    }

    public long getTime()
    { return time; }

    public void setTime(long time)
    { this.time = time; }

    public String getReason()
    { return (reason == null) ? "" : reason; }

    public void setReason(String reason)
    { this.reason = reason; }
}
