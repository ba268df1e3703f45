package com.zalrelix.eim.model;

import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.util.EIMStringUtil;

/**
 * The default object factory.
 * It embodies string validation methods for user, nick name, group and
 * conference strings.
 */
public class EIMObjectFactory implements IEIMFactoryObject
{

    protected final UidGroup defaultUidGroup;
    private final String altGroupName;



    /** Just creates the factory with no alternative groups. */
    public EIMObjectFactory ()
    { this (null); }



    protected EIMObjectFactory (final String altGroupName)
    {
        this.altGroupName = altGroupName;
        // The flag is true only when an alternative group name was given.
        this.defaultUidGroup = new UidGroup ((null != altGroupName), altGroupName);
    }



    /** Are we supporting alternative group names? */
    public boolean hasGroupNameAlt ()
    { return (null != altGroupName); }



    /**
     * Validate a given string based on the type.
     * Username, nick name, conference and group strings must be non-null and non-blank.
     * Alternative group strings must be empty when alternative groups are not supported.
     *
     * @throws IllegalArgumentException If an unknown <CODE>type</CODE> was supplied.
     * @param buffer The string in question.
     * @param type The string type to validate.
     */
    protected boolean isValidString (final String buffer, final int type)
    {
        switch (type)
        {
        case 1: // username
        case 2: // nickname
        case 4: // conference
        case 3: // group
            // Trimming rejects whitespace-only strings, e.g. "  ", as well as null and "".
            return ((null != buffer) && (0 < buffer.trim ().length ()));

        case 5: // alternative group
            // Without alternative group support, only null or "" is valid; any other string fails,
            // even "  ". With support, every value passes through the break.
            if (null == altGroupName)
                return ((null == buffer) || (0 >= buffer.length ()));
            break;

        default:
            // Unknown types throw rather than return false, so validateString never reports them
            // as merely invalid.
            throw new IllegalArgumentException ("Unknown string type: " + type);
        }

        return true;
    } // End of isValidString method



    public void validateString (final String buffer, final int type)
    throws IllegalArgumentException
    {
        // getStringTypeName is consulted only on failure. Its type codes must match the ones
        // accepted above.
        if (!isValidString (buffer, type))
            throw new IllegalArgumentException ("Invalid " + getStringTypeName (type) + " string: '" + buffer + '\'');
    } // End of validateString method



    public UidUser createUidUser (final String username)
    {
        validateString (username, 1);
        return new UidUser (username);
    }


    /**
     * Create a group with no alternative name.
     * If the name matches the default group, the default group is returned.
     *
     * @param groupName The group name in question.
     * @return The group object.
     */
    public final UidGroup createUidGroup (final String groupName)
    { return createUidGroup (groupName, null); }


    public final UidGroup createUidGroup (final String groupName, final String groupNameAlt)
    {
        final UidGroup defaultGroup = getDefaultUidGroup ();
        // The default group's name is matched before any validation. The shared default instance
        // is returned and groupNameAlt is ignored.
        if (defaultGroup.getName ().equals (groupName))
            return defaultGroup;
        return createGroup (groupName, groupNameAlt);
    }


    protected UidGroup createGroup (final String groupName, final String groupNameAlt)
    {
        validateString (groupName, 3);
        validateString (groupNameAlt, 5);
        return new UidGroup (groupName, groupNameAlt);
    }


    public ConferenceUid createUidConference (final String conferenceId)
    {
        validateString (conferenceId, 4);
        return new ConferenceUid (conferenceId);
    }


    public ConferenceUid createUidConference ()
    { return createUidConference (generateConferenceId ()); }


    /**
     * Generate a random conference ID: the prefix "chat" followed by 15 random digits.
     */
    protected String generateConferenceId ()
    {
        final StringBuilder sb = new StringBuilder ("chat");

        // Fifteen iterations, each appending one digit 0 to 9, because Math.random() is below 1
        // and the cast truncates. The result is always 19 characters.
        for (int i = 15; (0 < i); i--)
        {
            final double rand = 10 * Math.random ();
            sb.append (((int) rand));
        }

        return sb.toString ();
    } // End of generateConferenceId method


    public EIMUser createUser (final UidUser uid)
    { return new EIMUser (uid); }


    public EIMUser createUser (final UidUser uid, final EIMDetailsUser details)
    { return new EIMUser (uid, details); }



    public EIMUser createUser (final UidUser uid, final EIMDetailsUser details,
                               final EIMPictureAttributes pictureAttributes, final EIMStatus status)
    { return new EIMUser (uid, details, pictureAttributes, status); }


    public UidGroup getDefaultUidGroup ()
    { return defaultUidGroup; }


    public String createSystemUser ()
    {
        return "";
    }


    /**
     * Returns the string type of the given identifier (for debug purposes).
     *
     * @throws IllegalArgumentException If the given <CODE>strType</CODE> is invalid.
     * @param strType The identifier to evaluate.
     */
    protected String getStringTypeName (final int strType)
    {
        // This mapping must cover the same codes isValidString accepts, or validateString would
        // throw the wrong message.
        switch (strType)
        {
        case 1:
            return "Username";

        case 2:
            return "Nickname";

        case 3:
            return "Group";

        case 5:
            return "Alternative Group";

        case 4:
            return "Conference";

        default:
            throw new IllegalArgumentException ("Unknown string type: " + strType);
        }
    } // End of getStringTypeName method



    /**
     * Checks that the string is non-empty and that the array from <CODE>EIMStringUtil.toBytes</CODE>
     * fits within <CODE>maxLength</CODE>; a non-positive or maximal limit means no limit.
     */
    protected static final boolean isLengthValid (final String buffer, final int maxLength)
    {
        // Null or empty strings are rejected even when no limit applies.
        if ((null != buffer) && (buffer.length () > 0))
        {
            // A limit of 0 or below, or Integer.MAX_VALUE, accepts any non-empty string.
            if ((maxLength <= 0) || (maxLength == Integer.MAX_VALUE))
                return true;
            // Counts the bytes from EIMStringUtil.toBytes, not characters. For example, with a limit
            // of 10, a string converting to 12 bytes fails.
            if (EIMStringUtil.getUtf8Bytes (buffer).length <= maxLength)
                return true;
        }
        return false;
    }


} // End of EIMObjectFactory class
