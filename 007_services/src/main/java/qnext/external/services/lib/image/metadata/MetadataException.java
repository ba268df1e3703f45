package qnext.external.services.lib.image.metadata;

/**
 * Metadata that is missing or cannot be read.
 */
public class MetadataException extends Exception
{
    public MetadataException(String message)
    {
        super(message);
    }
}
