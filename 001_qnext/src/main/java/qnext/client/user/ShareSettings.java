package qnext.client.user;

/**
 * The advanced settings of a share: its description and tags, and whether others can search
 * it and its content.
 */
public class ShareSettings
{
    private String description = "";
    private String tags = "";
    private boolean searchActive = false;
    private boolean contentSearchable = false;
    private boolean publicShare = true;
    private boolean persistent = true;

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description == null ? "" : description;
    }

    public String getText()
    {
        return description;
    }

    /** The first line of the description */
    public String getSummary()
    {
        int end = description.indexOf( '\n' );
        return ( end < 0 ? description : description.substring( 0, end ) ).trim();
    }

    public String getTags()
    {
        return tags;
    }

    public void setTags( String tags )
    {
        this.tags = tags == null ? "" : tags;
    }

    public boolean isSearchActive()
    {
        return searchActive;
    }

    public void setSearchActive( boolean searchActive )
    {
        this.searchActive = searchActive;
    }

    public boolean isContentSearchable()
    {
        return contentSearchable;
    }

    public void setContentSearchable( boolean contentSearchable )
    {
        this.contentSearchable = contentSearchable;
    }

    /** Whether anyone, not only the invited, may view the share */
    public boolean isPublic()
    {
        return publicShare;
    }

    public void setPublic( boolean publicShare )
    {
        this.publicShare = publicShare;
    }

    /** Whether the share is kept when the client is closed */
    public boolean isPersistent()
    {
        return persistent;
    }

    public void setPersistent( boolean persistent )
    {
        this.persistent = persistent;
    }

    public void copyFrom( ShareSettings other )
    {
        description = other.description;
        tags = other.tags;
        searchActive = other.searchActive;
        contentSearchable = other.contentSearchable;
        publicShare = other.publicShare;
        persistent = other.persistent;
    }
}
