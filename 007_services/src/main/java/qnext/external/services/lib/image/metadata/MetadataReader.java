package qnext.external.services.lib.image.metadata;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import qnext.external.services.common.data.Properties;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.image.decoder.ImageLoader;

/**
 * Reads the metadata of an image file into a map of tag names to values.
 */
public interface MetadataReader
{
    /**
     * Null when the file holds no metadata this reader knows.
     */
    public Map readMetadata(String fileName) throws IOException, MetadataException;

    /**
     * Reads the metadata of the loader's file with the first registered reader that knows it, and
     * sets each tag in properties, under the tag's name, as text. A file no reader knows, or that
     * cannot be read, sets nothing.
     */
    public static void readMetadata(ImageLoader loader, Properties properties)
    {
        String path = loader.getSourcePath();
        for (Iterator readers = ReaderRegistry.getReaders().iterator(); readers.hasNext();)
        {
            Map entries;
            try
            {
                entries = ((MetadataReader) readers.next()).readMetadata(path);
            }
            catch (Exception e)
            {
                DebugLog.log("Metadata of " + path + ": " + e.getMessage(), DebugLog.LogLevel.WARNING, false);
                continue;
            }
            if (null == entries)
                continue;
            for (Iterator i = entries.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry) i.next();
                if (null != entry.getValue())
                    properties.setString(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
            return;
        }
    }
}
