package qnext.client.user;

import javax.swing.ImageIcon;

import com.zalrelix.skin.Skin;

/**
 * A zone that a connected peer client offers, shown in the contact tree below that client and in
 * the explorer's browse view. Its identifier in a zone address (ZoneURLBuilder) is its name.
 */
public class ExternalNode
{
    private final PeerNodeClient owner;
    private final int zoneId;
    private String zoneName;
    private String description;
    private int type;
    private int flags;

    public ExternalNode( PeerNodeClient aOwner, String aName, String aDescription, int aType, int aZoneId, int aFlags )
    {
        owner = aOwner;
        zoneName = aName;
        description = aDescription;
        type = aType;
        zoneId = aZoneId;
        flags = aFlags;
    }

    /** The peer client that offers the zone. */
    public PeerNodeClient getOwner()
    {
        return owner;
    }

    public int getZoneId()
    {
        return zoneId;
    }

    /** The tree finds the entry of a zone by this id. */
    public int getGroupId()
    {
        return zoneId;
    }

    public String getZoneName()
    {
        return zoneName;
    }

    public String getTitle()
    {
        return zoneName;
    }

    public String getIdentifier()
    {
        return zoneName;
    }

    public String getDescription()
    {
        return description;
    }

    public int getType()
    {
        return type;
    }

    public int getFlags()
    {
        return flags;
    }

    public ImageIcon getIcon()
    {
        return Skin.findImage( "Image.Share.Node" );
    }

    /** Takes what the peer reports again for a zone it already offered. */
    protected void update( String aName, String aDescription, int aType, int aFlags )
    {
        zoneName = aName;
        description = aDescription;
        type = aType;
        flags = aFlags;
    }

    public String toString()
    {
        return zoneName;
    }
}
