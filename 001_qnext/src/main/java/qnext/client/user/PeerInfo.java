package qnext.client.user;

/**
 * What is known of a user independently of where the user shows in the contact tree: name,
 * account name, UID, location and whether the user is known. Every node of the same UID shares
 * one PeerInfo (counted by addRef and release), so a change shows in all of them.
 */
public class PeerInfo
{
    private String name;
    private int uid;
    private String accountName = null;
    private int location = 0;
    private boolean known = false;
    private int refCount = 0;

    public PeerInfo( String name, int uid )
    {
        this.name = name;
        this.uid = uid;
    }

    public synchronized String getName()
    {
        return name;
    }

    public synchronized void setName( String name )
    {
        this.name = name;
    }

    public synchronized int getUID()
    {
        return uid;
    }

    public synchronized void setUID( int uid )
    {
        this.uid = uid;
    }

    public synchronized String getAccountName()
    {
        return accountName;
    }

    public synchronized void setAccountName( String accountName )
    {
        this.accountName = accountName;
    }

    public synchronized int getLocation()
    {
        return location;
    }

    public synchronized void setLocation( int location )
    {
        this.location = location;
    }

    public synchronized boolean isKnown()
    {
        return known;
    }

    public synchronized void setKnown( boolean known )
    {
        this.known = known;
    }

    public synchronized void addRef()
    {
        refCount++;
    }

    public synchronized void release()
    {
        if ( refCount > 0 )
            refCount--;
    }

    public synchronized int getRefCount()
    {
        return refCount;
    }

    /**
     * A copy of the values that no node holds yet, for a node that leaves the tree.
     */
    public synchronized PeerInfo share()
    {
        PeerInfo copy = new PeerInfo( name, uid );
        copyTo( copy );
        return copy;
    }

    protected void copyTo( PeerInfo copy )
    {
        copy.accountName = accountName;
        copy.location = location;
        copy.known = known;
    }

    /**
     * Takes over what the other info knows and this one does not: a name, an account name, a
     * location; the user is known when either says so.
     */
    public synchronized void merge( PeerInfo other )
    {
        if ( other == null || other == this )
            return;
        if ( ( name == null || name.length() == 0 ) && other.getName() != null )
            name = other.getName();
        if ( accountName == null )
            accountName = other.getAccountName();
        if ( location == 0 )
            location = other.getLocation();
        known = known || other.isKnown();
    }
}
