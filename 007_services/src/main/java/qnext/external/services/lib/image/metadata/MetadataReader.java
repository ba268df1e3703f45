package qnext.external.services.lib.image.metadata;

import java.io.IOException;
import java.util.Map;

/**
 * Reads the metadata of an image file into a map of tag names to values.
 */
public interface MetadataReader
{
    /**
     * Null when the file holds no metadata this reader knows.
     */
    public Map readMetadata(String fileName) throws IOException, MetadataException;
}
