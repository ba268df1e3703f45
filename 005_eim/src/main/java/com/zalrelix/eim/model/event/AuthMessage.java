/*
 * Outgoing authorization action addressed to one user, with an optional free-text message: accept,
 * decline or request. The constructor checks the int type against the three TYPE_ constants and
 * stores it in the field named to. typeName maps the same constants to labels for toString and
 * throws on anything else.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.UidUser;

public final class AuthMessage
    extends Action
{
    public static final int TYPE_ACCEPT  = 1;
    public static final int TYPE_DECLINE = 2;
    public static final int TYPE_REQUEST = 3;

    /**
     * Holds the validated type code, 1 to 3, not a recipient.
     */
    private final int to;
    private final UidUser userTo;
    private final String message;

    public AuthMessage (final int      type,
                        final UidUser userTo,
                        final String 		 message)
    {
        if (type != TYPE_ACCEPT  &&
            type != TYPE_DECLINE &&
            type != TYPE_REQUEST)
            throw new IllegalArgumentException ("type");

        if (null == userTo) throw new NullPointerException ("uidUserTo");

        this.to = type;
        this.userTo = userTo;
        // The message may be null; toString then prints 'null' between the quotes.
        this.message = message;
    }

    public int      getType ()
    {
        return this.to;
    }

    public UidUser getUserTo ()
    {
        return this.userTo;
    }
    
    public String getMessage ()
    {
    	return this.message;
    }

    @Override
    public String toString ()
    {
        return "<- Auth: '" + typeName (this.to) +
               "', user=" + this.userTo +
               ", message='" + this.message + '\'';
    }

    /**
     * Package-private static helper; for example, typeName(2) returns "Decline" while typeName(4)
     * throws IllegalArgumentException.
     */
    static final String typeName (final int type)
    {
        String result;
        switch (type)
        {
        case TYPE_ACCEPT:
            result = "Accept";
            break;
        case TYPE_DECLINE:
            result = "Decline";
            break;
        case TYPE_REQUEST:
            result = "Request";
            break;
        default:
            throw new IllegalArgumentException ("type: " + type);
        }
        return result;
    }
}
