package qnext.external.services.lib.image.metadata;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SegmentReader
{
    private RandomAccessFile file = null;

    public SegmentReader(RandomAccessFile file)
    {
        this.file = file;
    }

    public final Segment readSegment() throws IOException
    {
        Segment result = null;

        // Masked to 0..0xFFFF. A non-marker returns null with the pointer already past these two
        // bytes.
        int marker = file.readShort() & 0xFFFF;

        if (true == Segment.isMarker(marker) )
        {
            result = new Segment(0);
            result.setMarker(marker);

            // A standalone marker has no length field, so the next two bytes belong to the next
            // segment.
            if (false == result.isStandalone())
            {
                // Read as unsigned, so sizes range from 0 to 65535. The size counts its own two bytes.
                int size = file.readShort() & 0xFFFF;
                if (size < 2)
                {
                    throw new IOException("Invalid segment length: " + size);
                }
                result = new Segment(size - 2);
                result.setMarker(marker);
                file.read(result.getData());
            }
        }

        return result;
    }
}
