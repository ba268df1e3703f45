package qnext.client.user;

/**
 * A contact known only by an e-mail address (an address book entry of a mail account, or an
 * address invited to a share). Its uid is derived from the address, in a range of its own below
 * the uids of external contacts, so every node of one address shares the uid and its info.
 */
public class EmailClientNode extends PeerNode
{
    /** The highest uid an e-mail contact gets; external contacts stop at -99999. */
    private static final int FIRST_EMAIL_UID = -100000;

    private String address = "";

    public EmailClientNode( PeerTree aContext, String aName, int aAttributes )
    {
        super( aContext, aName, 0, aAttributes );
    }

    /**
     * The uid of an address: the same for any case of it, in the e-mail range.
     */
    public static int toEmailUid( String aAddress )
    {
        int hash = aAddress.trim().toLowerCase().hashCode() & 0x7fffffff;
        return FIRST_EMAIL_UID - ( hash % ( Integer.MAX_VALUE + FIRST_EMAIL_UID ) );
    }

    public static boolean isEmailUid( int aUid )
    {
        return aUid <= FIRST_EMAIL_UID;
    }

    public static boolean isEmailID( int aUid )
    {
        return isEmailUid( aUid );
    }

    public static boolean isEmailClientID( int aUid )
    {
        return isEmailUid( aUid );
    }

    public boolean isEmailClient()
    {
        return true;
    }

    public String getEmail()
    {
        return address;
    }

    public String getEmailAddress()
    {
        return address;
    }

    public String getAddress()
    {
        return address;
    }

    /** Sets the address and moves the node to the uid of that address. */
    public void setEmail( String aAddress )
    {
        address = aAddress == null ? "" : aAddress.trim();
        if ( address.length() > 0 )
            changeUID( toEmailUid( address ) );
    }

    public void setEmailAddress( String aAddress )
    {
        setEmail( aAddress );
    }

    public void setAddress( String aAddress )
    {
        setEmail( aAddress );
    }

    /** The name, else the address when the contact has no name of its own. */
    public String getName()
    {
        String name = super.getName();
        return name == null || name.length() == 0 ? address : name;
    }

    public PeerNode copy()
    {
        EmailClientNode copyNode = new EmailClientNode( context, super.getName(), getAttributes() );
        copyNode.setEmail( address );
        copyNode.setKnownPeer( isKnownPeer() );
        copyNode.setStatic( getStatic() );
        copyNode.zones.copyFrom( zones );
        return copyNode;
    }

    public String getUniqueID()
    {
        return "PNE: " + address.toLowerCase();
    }
}
