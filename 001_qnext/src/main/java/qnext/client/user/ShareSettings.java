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

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description == null ? "" : description;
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

    public void copyFrom( ShareSettings other )
    {
        description = other.description;
        tags = other.tags;
        searchActive = other.searchActive;
        contentSearchable = other.contentSearchable;
    }
}
