/*
 * Reads JPEG metadata from a file into a map from tag name to text value. readMetadata checks the
 * two-byte start marker, then pulls segments through SegmentReader until it returns null. Each
 * non-standalone segment that has metadata goes to readEntries, which parses it with
 * JpegSegmentParser and adds every named tag from every directory. When the trace-file setting is
 * present, each entry and a header and footer per file go to that log.
 */
package qnext.external.services.lib.image.metadata;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.image.metadata.parser.JpegSegmentParser;

public class JpegMetadataReader implements MetadataReader
{
    private static final boolean debug = false;
    private static final String LOG_TAG = "MIT";
    /**
     * Null when the setting is absent, which turns all tracing in this class off.
     */
    private static final String traceFile = DebugLog.getSetting("MetaInfoTraceFile", null);

    static
    {
        if (null != traceFile)
        {
            DebugLog.enableLog(LOG_TAG, traceFile, 0);
        }
    }

    /**
     * A JPEG file starts with the bytes FF D8.
     */
    private static final int SOI_MARKER = 0xFFD8;

    /**
     * Entries from later segments and directories overwrite earlier ones with the same tag name,
     * because they share one map.
     */
    private void readEntries(byte[] data, Map entries)
    {
        JpegSegmentParser parser = new JpegSegmentParser(data, false);

        Iterator iter = parser.getDirectories().iterator();

        while (iter.hasNext())
        {
            Directory dir = (Directory)iter.next();

            if (dir == null)
                continue;

            Iterator tags = dir.getTags();
            while (tags.hasNext())
            {
                Tag tag = (Tag)tags.next();
                String name = tag.getTagName();
                // Tags named "Unknown tag" are left out of the map.
                if (false == name.equals("Unknown tag"))
                {
                    String value;

                    try
                    {
                        value = tag.getDescription();
                    }
                    catch (MetadataException e)
                    {
                        // When the description cannot be built, the raw value is stored instead so
                        // the tag is not lost.
                        value = tag.getRawValue();
                        DebugLog.log("Failed to get value of tag '" + name + "' [" + tag.getTagType() + "]: " + e.getMessage() + ". Raw data will be used: '" + value + "'", DebugLog.LogLevel.WARNING, debug );
                    }

                    entries.put(name, value);

                    if (null != traceFile)
                    {
                        DebugLog.log(LOG_TAG, name + "\t" + value);
                    }
                }
            }
        }
    }

    public Map readMetadata(String fileName) throws IOException, MetadataException
    {
        Map entries = null;
        RandomAccessFile file = null;

        try
        {
            if (null != traceFile)
            {
                DebugLog.log(LOG_TAG, "============= " + fileName + "===============");
            }

            file = new RandomAccessFile(fileName, "r");
            // readShort is signed, so FF D8 reads as -40; masking with 0xFFFF gives 65496, which
            // equals SOI_MARKER.
            boolean isJpeg = SOI_MARKER == (file.readShort() & 0xFFFF);

            if (isJpeg)
            {
                SegmentReader reader = new SegmentReader(file);

                Segment segment = null;

                // Stops at the first segment whose leading bytes are not a marker, since
                // readSegment then returns null.
                do
                {
                    segment = reader.readSegment();
                    if (null != segment &&
                            false == segment.isStandalone() &&
                            true == segment.hasMetadata())
                    {
                        // The map is created lazily, so the result stays null if no segment
                        // carries metadata.
                        if (null == entries)
                        {
                            entries = new HashMap();
                        }
                        readEntries(segment.getData(), entries);
                    }
                }
                while (null != segment);
            }
        }
        finally
        {
            if (null != file)
            {
                file.close();
            }

            if (null != traceFile)
            {
                DebugLog.log(LOG_TAG, "============================");
            }
        }
        // Null for a non-JPEG file or one without metadata segments.
        return entries;
    }
}
