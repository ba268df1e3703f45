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
            // Read as unsigned, so sizes range from 0 to 65535. The size counts its own two bytes.
            int size = file.readShort() & 0xFFFF;
            result = new Segment(size - 2);
            result.setMarker(marker);
            file.read(result.getData());

            // A standalone marker has no length field, so these two bytes belong to the next
            // segment.
            if (true == result.isStandalone())
            {
                // Go back 2 bytes for next segment
                file.seek(file.getFilePointer() - 2);
            }
        }

        return result;
    }
}
