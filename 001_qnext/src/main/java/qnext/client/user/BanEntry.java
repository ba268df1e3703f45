package qnext.client.user;

import java.text.DateFormat;
import java.util.Date;

/**
 * A banned user: name, user id, the time of the ban and its reason, and whether the server
 * already holds it.
 */
public class BanEntry
{
    private String name;
    private final int uid;
    private final long time;
    private String reason = null;
    private boolean onServer = false;

    public BanEntry( String aName, int aUid, long aTime )
    {
        name = aName;
        uid = aUid;
        time = aTime;
    }

    public String getName()
    {
        return name;
    }

    /** The contact list shows the row by the banned name. */
    public String toString()
    {
        return name;
    }

    public String getBannedName()
    {
        return name;
    }

    public void setName( String aName )
    {
        name = aName;
    }

    public int getUID()
    {
        return uid;
    }

    public int getUid()
    {
        return uid;
    }

    public int getId()
    {
        return uid;
    }

    public int getBannedUID()
    {
        return uid;
    }

    public long getTime()
    {
        return time;
    }

    /**
     * The time of the ban as the user's locale writes a date and time.
     */
    public String getBanTime()
    {
        return DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT ).format( new Date( time ) );
    }

    public String getReason()
    {
        return reason;
    }

    public String getBanMessage()
    {
        return reason;
    }

    public void setReason( String aReason )
    {
        reason = aReason;
    }

    public boolean isOnServer()
    {
        return onServer;
    }

    public void setOnServer( boolean value )
    {
        onServer = value;
    }
}
