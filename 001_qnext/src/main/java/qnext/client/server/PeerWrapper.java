package qnext.client.server;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * One message of a peer link: its id and its data, enciphered with the link's data key.
 * Ids 1..18 are the link's own (PeerData), 101..106 those of a zone (ZoneParser).
 */
public class PeerWrapper implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** "uid\fname[\fkey]": who is at the other end (and, from the side that connected, the data key) */
    public static final int HELLO = 1;
    /** The answer to HELLO: "uid\fname" */
    public static final int HELLO_ACK = 2;
    public static final int PING = 3;
    public static final int PONG = 4;
    /** The other end closes the link */
    public static final int BYE = 5;
    /** "state\fmessage": the sender's status */
    public static final int STATUS = 16;
    /** Asks for the zones the other end shows this user (answered by ZONE_LIST) */
    public static final int ZONE_LIST_REQUEST = 17;
    /** One line a zone: "id\tname\tdescription\ttype\tflags" */
    public static final int ZONE_LIST = 18;

    private final int messageID;
    private final byte[] data;

    public PeerWrapper( int aMessageID )
    {
        this( aMessageID, (byte[]) null );
    }

    public PeerWrapper( int aMessageID, byte[] aData )
    {
        messageID = aMessageID;
        data = aData;
    }

    /** A message whose text is enciphered with the key (plain when the key is null). */
    public PeerWrapper( int aMessageID, String aText, byte[] aKey )
    {
        messageID = aMessageID;
        try
        {
            data = ( aText == null ) ? null
                : PeerEncryption.encrypt( aText.getBytes( StandardCharsets.UTF_8 ), aKey );
        }
        catch ( Exception e )
        {
            throw new IllegalArgumentException( "cannot encipher message " + aMessageID, e );
        }
    }

    public int getMessageID()
    {
        return messageID;
    }

    public byte[] getData()
    {
        return data;
    }

    /** The text of the message deciphered with the key; "" for a message without data. */
    public String getStringData( byte[] aKey )
    {
        if ( data == null )
            return "";
        try
        {
            return new String( PeerEncryption.decrypt( data, aKey ), StandardCharsets.UTF_8 );
        }
        catch ( Exception e )
        {
            throw new IllegalArgumentException( "cannot decipher message " + messageID, e );
        }
    }
}
