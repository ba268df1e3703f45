/*
 * Keeps one shared, mutable static list of metadata readers that starts with a JpegMetadataReader;
 * getReaders returns that list itself.
 */
package qnext.external.services.lib.image.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReaderRegistry
{
    static List readers = new ArrayList(Arrays.asList(new MetadataReader[]{new JpegMetadataReader()}));

    public static final List getReaders()
    {
        return readers;
    }
}
