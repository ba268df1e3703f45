/*
 * Pairs a tag type number with the Directory that owns it and answers every name, value and
 * description query by delegating to that directory with the type number. Descriptions can fail
 * with MetadataException; getDescriptionOrFallback and toString catch it and build text from the
 * directory's unknown-tag name instead.
 */
package qnext.external.services.lib.image.metadata;

import java.io.Serializable;

/**
 * Models a tag within a {@link Directory}.
 */
public class Tag implements Serializable
{
    private final int tagType;

    private final Directory directory;

    public Tag(final int tagType, final Directory directory)
    {
        this.tagType = tagType;
        this.directory = directory;
    }

    public int getTagType()
    {
        return tagType;
    }
    
    public String getHexCode() 
    {
        // Pads to at least four hex digits: 271 becomes "10f", then "010f", then "0x010f"; larger
        // types keep all their digits.
        String code = Integer.toHexString(tagType);
        while (code.length() < 4) 
        {
            code = "0" + code;
        }
        code = "0x" + code;
        return code;
    }

    public String getDescription() throws MetadataException
    {
        return directory.getDescription(tagType);
    }
    
    /** Returns the description of this tag, or the default description if one is not available. */
    public String getDescriptionOrFallback()
    {
    	String description;
        try
        {
            description = getDescription();
        }
        catch (MetadataException e)
        {
            description = "? (" + directory.getUnknownTagName(getTagType()) + ")";
        }
        return description;
    }

    /**
     * The stored value as text, without formatting.
     */
    public String getRawValue()
    {
        return directory.getString(tagType);
    }

    public String getTagName()
    {
        return directory.getTagName(tagType);
    }

    public String getDirectoryName()
    {
        return directory.getDirectoryName();
    }

    public String toString()
    {
    	String description;
        try
        {
            description = getDescription();
        }
        catch (MetadataException e)
        {
            // Unlike getDescriptionOrFallback, the fallback here appends a note instead of
            // wrapping the name.
            description = directory.getUnknownTagName(getTagType()) + " (unable to formulate description)";
        }
        // Produces "[directory name] tag name - description".
        return "[" + directory.getDirectoryName() + "] " + getTagName() + " - " + description;
    }
}
