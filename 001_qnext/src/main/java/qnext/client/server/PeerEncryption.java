/*
 * Wraps one link's key around Toolbox encipherment: the static encrypt and decrypt do the work,
 * and the instance methods apply the current key, adding UTF-8 conversion for strings and Base64
 * for the text form.
 */
package qnext.client.server;

import com.zalrelix.utility.Toolbox;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The encryption of a peer link: the data of its messages is enciphered with the link's key
 * (Toolbox.encryptData, triple DES); strings travel as Base64 of the enciphered UTF-8 bytes.
 * Without a key (a link before its hello) data passes unchanged.
 */
public class PeerEncryption
{
    /**
     * Volatile, so a key set by setKey on one thread is seen by sends and reads on others.
     */
    private volatile byte[] key;

    public PeerEncryption( byte[] aKey )
    {
        key = aKey;
    }

    public void setKey( byte[] aKey )
    {
        key = aKey;
    }

    public byte[] getKey()
    {
        return key;
    }

    public static byte[] encrypt( byte[] aData, byte[] aKey ) throws Exception
    {
        // Null data comes back as null rather than throwing.
        if ( aData == null || aKey == null )
            return aData;
        return Toolbox.encryptData( aData, aKey );
    }

    public static byte[] decrypt( byte[] aData, byte[] aKey ) throws Exception
    {
        if ( aData == null || aKey == null )
            return aData;
        return Toolbox.decryptData( aData, aKey );
    }

    public byte[] encryptToBytes( byte[] content ) throws Exception
    {
        return encrypt( content, key );
    }

    public byte[] encryptToBytes( String content ) throws Exception
    {
        // content must not be null: getBytes throws NullPointerException before the key is
        // checked.
        return encrypt( content.getBytes( StandardCharsets.UTF_8 ), key );
    }

    public String encryptToString( byte[] content ) throws Exception
    {
        // Base64 is applied even without a key, so with a null key "hi" becomes "aGk=", and
        // decryptToString turns it back.
        return Base64.getEncoder().encodeToString( encryptToBytes( content ) );
    }

    public String encryptToString( String content ) throws Exception
    {
        return Base64.getEncoder().encodeToString( encryptToBytes( content ) );
    }

    public byte[] decryptToBytes( byte[] content ) throws Exception
    {
        return decrypt( content, key );
    }

    public byte[] decryptToBytes( String content ) throws Exception
    {
        return decrypt( Base64.getDecoder().decode( content ), key );
    }

    public String decryptToString( byte[] content ) throws Exception
    {
        // The bytes are read as UTF-8, the encoding encryptToBytes(String) wrote.
        return new String( decryptToBytes( content ), StandardCharsets.UTF_8 );
    }

    public String decryptToString( String content ) throws Exception
    {
        return new String( decryptToBytes( content ), StandardCharsets.UTF_8 );
    }
}
