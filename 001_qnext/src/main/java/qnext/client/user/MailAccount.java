/*
 * A container node for one mail account. It keeps login details, sync flags, a protocol code and
 * two contact arrays (visible and hidden), tracks whether the account is claimed or idle, and
 * writes itself as an account XML element. The password field holds the decrypted text.
 * restorePassword and encodePassword convert it to and from hex text encrypted with the proxy
 * client key, while the legacy pair uses the key from defaultKey. Contact arrays are replaced
 * rather than changed in place when contacts move between lists.
 */
package qnext.client.user;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.Toolbox;
import qnext.search.Contact;
import qnext.client.proxy.ProxySettings;
import qnext.client.server.ClientContext;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class MailAccount
    extends PeerNode
{
    /**
     * An account counts as idle only after this long without a touch call: 60 000 ms.
     */
    public static final int IDLE_TIMEOUT_MS = 60 * 1000;

    public static final int PROTOCOL_UNKNOWN = 0;

    public static final int PROTOCOL_GMAIL = 1;

    public static final int PROTOCOL_MSN = 2;

    public static final int PROTOCOL_AOL = 3;

    public static final int PROTOCOL_DOTMAC = 4;

    public static final int PROTOCOL_YAHOO = 5;

    private String username;

    private String password;

    private boolean autoSync;

    private boolean newVisible;

    private Contact visibleContacts[] = new Contact[ 0 ];

    private Contact hiddenContacts[] = new Contact[ 0 ];

    private int protocol;

    private long lastActivity = 0L;

    private boolean inUse;

    public MailAccount( PeerTree aStarter, String aName,
        int aUid, int aInstanceId )
    {
        super( aStarter, aName, aUid, aInstanceId );
    }

    /**
     * Matching ignores case, so "GMail" gives PROTOCOL_GMAIL (1); any other name gives
     * PROTOCOL_UNKNOWN (0). A null name throws NullPointerException on the first comparison.
     */
    public static int protocolFromName( String aName )
    {
        if ( aName.equalsIgnoreCase( "gmail" ) )
            return PROTOCOL_GMAIL;
        else if ( aName.equalsIgnoreCase( "msn" ) )
            return PROTOCOL_MSN;
        else if ( aName.equalsIgnoreCase( "aol" ) )
            return PROTOCOL_AOL;
        else if ( aName.equalsIgnoreCase( "dotmac" ) )
            return PROTOCOL_DOTMAC;
        else if ( aName.equalsIgnoreCase( "yahoo" ) )
            return PROTOCOL_YAHOO;
        return PROTOCOL_UNKNOWN;
    }

    @Override
    public boolean isContainer()
    {
        return true;
    }

    @Override
    public boolean isEmailContainer()
    {
        return true;
    }

    /**
     * The same address may appear in both arrays, so both are searched and each match found is
     * renamed.
     */
    public void setContactName( String aEmail, String aName )
    {
        Contact c = findContact( visibleContacts, aEmail );
        if ( c != null )
            c.setUsername( aName );

        c = findContact( hiddenContacts, aEmail );
        if ( c != null )
            c.setUsername( aName );
    }

    /**
     * Compares addresses without regard to case and returns the first hit, or null when nothing
     * matches or the array is empty.
     */
    private Contact findContact( Contact aList[], String aEmail )
    {
        for ( int i = 0; i < aList.length; i++ )
        {
            if ( aList[ i ].getEmail().equalsIgnoreCase( aEmail ) )
                return aList[ i ];
        }
        return null;
    }

    /**
     * Does nothing unless the address is currently visible. Otherwise every visible entry with
     * that address is dropped and a single new hidden entry is appended.
     */
    public void hideContact( String aName, String aEmail )
    {
        Contact c = findContact( visibleContacts, aEmail );
        if ( c != null )
        {
            int index = 0;
            // At least one match is known to exist, so length - 1 slots are enough; extra matches
            // leave unused slots that are trimmed below. Example: four visible entries with two
            // matches give index 2 and a two-element array.
            Contact list[] = new Contact[ visibleContacts.length - 1 ];
            for ( int i = 0; i < visibleContacts.length; i++ )
            {
                if ( !visibleContacts[ i ].getEmail()
                    .equalsIgnoreCase( aEmail ) )
                    list[ index++ ] = visibleContacts[ i ];
            }
            Contact trimmed[] = new Contact[ index ];
            System.arraycopy( list, 0, trimmed, 0, index );
            setVisibleContacts( trimmed );

            // Grows the hidden array by one, copying the old entries in front of the new contact.
            Contact newList[] = new Contact[ hiddenContacts.length + 1 ];
            System.arraycopy( hiddenContacts, 0, newList, 0,
                hiddenContacts.length );

            // only the name and the e-mail address are filled in
            newList[ newList.length - 1 ] = new Contact( "", aName,
                "", "", "", aEmail, "", "", "", "", "", "", "", "", "", "", "", "" );
            setHiddenContacts( newList );
        }
    }

    public int getProtocol()
    {
        return protocol;
    }

    public void setProtocol( int aProtocol )
    {
        protocol = aProtocol;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername( String aUsername )
    {
        username = aUsername;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword( String aPassword )
    {
        password = aPassword;
    }

    public boolean isAutoSync()
    {
        return autoSync;
    }

    public void setAutoSync( boolean aAutoSync )
    {
        autoSync = aAutoSync;
    }

    public boolean isNewVisible()
    {
        return newVisible;
    }

    public void setNewVisible( boolean aNewVisible )
    {
        newVisible = aNewVisible;
    }

    public Contact[] getVisibleContacts()
    {
        return visibleContacts;
    }

    public void setVisibleContacts( List aVisibleContacts )
    {
        Contact[] cl = new Contact[ aVisibleContacts.size() ];
        aVisibleContacts.toArray( cl );
        setVisibleContacts( cl );
    }

    public void setVisibleContacts( Contact aVisibleContacts[] )
    {
        visibleContacts = aVisibleContacts;
    }

    public Contact[] getHiddenContacts()
    {
        return hiddenContacts;
    }

    public void setHiddenContacts( List aHiddenContacts )
    {
        Contact[] cl = new Contact[ aHiddenContacts.size() ];
        aHiddenContacts.toArray( cl );
        setHiddenContacts( cl );
    }

    public void setHiddenContacts( Contact aHiddenContacts[] )
    {
        hiddenContacts = aHiddenContacts;
    }

    public boolean isInUse()
    {
        return inUse;
    }

    /**
     * lastActivity starts at 0, so an account that was never touched is idle at once. Example: an
     * account touched at time T is idle from T + 60 001 ms unless it is claimed.
     */
    public boolean isIdle()
    {
        return !inUse
            && System.currentTimeMillis() - lastActivity > IDLE_TIMEOUT_MS;
    }

    /**
     * Records activity now and releases any claim, which restarts the idle countdown.
     */
    public synchronized void touch()
    {
        lastActivity = System.currentTimeMillis();
        inUse = false;
    }

    /**
     * The check and the set happen under the object lock, so two synchronized callers cannot both
     * claim the same idle account. A successful claim blocks later claims until touch runs.
     */
    public synchronized boolean tryClaim()
    {
        if ( isIdle() )
        {
            inUse = true;
            return true;
        }
        return false;
    }

    private byte[] defaultKey()
    {
        return "KEY_PLACEHOLDER_24_BYTES".getBytes();
    }

    /**
     * Reverses encodePassword: the hex text is decoded, then decrypted with the proxy client key.
     * On any exception the trace is printed and the current password is kept.
     */
    public void restorePassword( String aPassword )
    {
        try
        {
            byte data[] = Toolbox.decryptData( BitStream
                .decodeHexString( aPassword ),
                ProxySettings.getInstance().getClientKey() );
            password = new String( data );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Same as restorePassword, but decrypts with the key from defaultKey.
     */
    public void restoreLegacyPassword( String aPassword )
    {
        try
        {
            byte data[] = Toolbox.decryptData( BitStream
                .decodeHexString( aPassword ), defaultKey() );
            password = new String( data );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if encryption fails or no password is set, since the NullPointerException from
     * getBytes is caught here too.
     */
    public String encodeLegacyPassword()
    {
        try
        {
            return BitStream.encodeHexString( Toolbox.encryptData( getPassword()
                .getBytes(), defaultKey() ) );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The bytes come from the platform default charset, and restorePassword rebuilds the string
     * with that charset, so the round trip expects the same default on both ends. Returns null on
     * any exception.
     */
    public String encodePassword()
    {
        try
        {
            return BitStream.encodeHexString( Toolbox.encryptData( getPassword()
                .getBytes(), ProxySettings.getInstance().getClientKey() ) );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each open tag is written at the incoming indent and then bumps it, so child lines sit one
     * level deeper; the pre-decrement puts the close tag back at the opening level.
     */
    private void writeContact( ClientContext aContext, OutputStreamWriter aWriter,
        int aIndent, Contact aContact )
        throws IOException
    {
        aContext.writeLine( aWriter, aIndent++, "<node>" );
        aContext.writeLine( aWriter, aIndent, "<username>"
            + Utility.xmlEncode( aContact.getUsername() ) + "</username>" );
        aContext.writeLine( aWriter, aIndent, "<email>"
            + Utility.xmlEncode( aContact.getEmail() ) + "</email>" );
        aContext.writeLine( aWriter, --aIndent, "</node>" );
    }

    /**
     * aName becomes the element name as is, without XML escaping; it is "visible" or "hidden"
     * here.
     */
    private void writeContacts( ClientContext aContext, OutputStreamWriter aWriter,
        int aIndent, String aName, Contact aList[] )
        throws IOException
    {
        aContext.writeLine( aWriter, aIndent++, "<" + aName + ">" );
        for ( int i = 0; i < aList.length; i++ )
            writeContact( aContext, aWriter, aIndent, aList[ i ] );
        aContext.writeLine( aWriter, --aIndent, "</" + aName + ">" );
    }

    /**
     * Writes a group's name and zones, then one node element per child that reports isEmailClient.
     * Other children are skipped, and the cast to EmailClientNode follows that check.
     */
    private void writeGroup( ClientContext aContext, OutputStreamWriter aWriter,
        int aIndent, PeerNode aNode )
        throws IOException
    {
        aContext.writeLine( aWriter, aIndent++, "<group>" );
        aContext.writeLine( aWriter, aIndent, "<name>"
            + Utility.xmlEncode( aNode.getName() ) + "</name>" );
        Integer zones[] = aNode.zones.getZones();
        for ( int i = 0; i < zones.length; i++ )
            aContext.writeLine( aWriter, aIndent, "<zone>" + zones[ i ] + "</zone>" );

        PeerNode childNodes[] = aNode.getChildren();
        for ( int i = 0; i < childNodes.length; i++ )
        {
            if ( !childNodes[ i ].isEmailClient() )
                continue;

            aContext.writeLine( aWriter, aIndent++, "<node>" );
            EmailClientNode child = (EmailClientNode)childNodes[ i ];
            aContext.writeLine( aWriter, aIndent, "<email>"
                + Utility.xmlEncode( child.getEmailAddress() ) + "</email>" );
            Integer childZones[] = childNodes[ i ].zones.getZones();
            for ( int j = 0; j < childZones.length; j++ )
                aContext.writeLine( aWriter, aIndent, "<zone>" + childZones[ j ] + "</zone>" );
            aContext.writeLine( aWriter, --aIndent, "</node>" );
        }
        aContext.writeLine( aWriter, --aIndent, "</group>" );
    }

    /**
     * Element order is fixed: credentials and settings first, then the visible and hidden
     * contacts, then one group element per child node that reports isGroup. The password is
     * written through encodePassword, never as the plain field.
     */
    public void writeAccount( ClientContext aContext, OutputStreamWriter aWriter, int aIndent )
        throws IOException
    {
        aContext.writeLine( aWriter, aIndent++, "<account>" );
        aContext.writeLine( aWriter, aIndent, "<username>"
            + Utility.xmlEncode( username ) + "</username>" );
        aContext.writeLine( aWriter, aIndent, "<password>"
            + Utility.xmlEncode( encodePassword() ) + "</password>" );
        aContext.writeLine( aWriter, aIndent, "<autosync>" + autoSync + "</autosync>" );
        aContext
            .writeLine( aWriter, aIndent, "<newVisible>" + newVisible + "</newVisible>" );
        aContext.writeLine( aWriter, aIndent, "<protocol>" + protocol + "</protocol>" );

        writeContacts( aContext, aWriter, aIndent, "visible", visibleContacts );
        writeContacts( aContext, aWriter, aIndent, "hidden", hiddenContacts );

        PeerNode childNodes[] = getChildren();
        for ( int i = 0; i < childNodes.length; i++ )
        {
            if ( childNodes[ i ].isGroup() )
                writeGroup( aContext, aWriter, aIndent, childNodes[ i ] );
        }

        aContext.writeLine( aWriter, --aIndent, "</account>" );
    }
}
