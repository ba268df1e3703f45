/*
 * Decodes EXIF entries from an APP1 segment held in a byte array. parse checks the lead and the
 * TIFF header and sets the byte order. readIfd then walks the first IFD and the EXIF sub-IFD it
 * points to, storing values decoded by readValue into one ExifDirectory. readShort and readInt
 * follow the motorola flag, so parse must set it before the first multi-byte read. All parsing
 * runs in the constructor.
 */
package qnext.external.services.lib.image.metadata.parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import qnext.external.services.lib.image.metadata.Directory;
import qnext.external.services.lib.image.metadata.DirectoryList;
import qnext.external.services.lib.image.metadata.exif.ExifDirectory;

/**
 * Reads the EXIF data of a JPEG APP1 segment ("Exif\0\0" and a TIFF structure) into directories.
 * Data that is not EXIF, or is cut short, yields what could be read before the fault.
 */
public class JpegSegmentParser
{
    private static final int EXIF_SUB_IFD = 0x8769;
    /** Bytes of one value of each TIFF type (1 BYTE to 12 DOUBLE). */
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    private final byte[] data;
    private final boolean includeUnknown;
    private final DirectoryList directories = new DirectoryList();
    private boolean motorola;

    /**
     * With includeUnknown, tags that have no name are kept as well.
     */
    public JpegSegmentParser(byte[] data, boolean includeUnknown)
    {
        this.data = data;
        this.includeUnknown = includeUnknown;
        try
        {
            parse();
        }
        catch (IndexOutOfBoundsException e)
        {
            // truncated data: keep what was read
        }
    }

    public List getDirectories()
    {
        List result = new ArrayList();
        java.util.Iterator it = directories.directoryIterator();
        while (it.hasNext())
        {
            result.add(it.next());
        }
        return result;
    }

    private void parse()
    {
        // 14 bytes cover the 6-byte lead and the 8-byte TIFF header; only the first four bytes of
        // the lead are checked.
        if (data.length < 14 || data[0] != 'E' || data[1] != 'x' || data[2] != 'i' || data[3] != 'f')
        {
            return;
        }
        int tiff = 6;
        if (data[tiff] == 'M' && data[tiff + 1] == 'M')
        {
            motorola = true;
        }
        else if (data[tiff] != 'I' || data[tiff + 1] != 'I')
        {
            return;
        }
        if (42 != readShort(tiff + 2))
        {
            return;
        }
        Directory directory = directories.getOrCreateDirectory(ExifDirectory.class);
        // The first IFD's offset counts from the TIFF start, so a value of 8 puts it at data index
        // 14.
        readIfd(directory, tiff, tiff + (int)readInt(tiff + 4), new HashSet());
    }

    private void readIfd(Directory directory, int tiff, int offset, Set visited)
    {
        // An offset is walked at most once, so IFDs that point back at each other cannot recurse
        // forever.
        if (!visited.add(new Integer(offset)))
        {
            return;
        }
        int count = readShort(offset);
        for (int i = 0; i < count; i++)
        {
            // Entries of 12 bytes follow the 2-byte count: tag, type, count, then 4 bytes of value
            // or offset. Entry 1 starts at offset + 14.
            int entry = offset + 2 + 12 * i;
            int tagType = readShort(entry);
            int type = readShort(entry + 2);
            int components = (int)readInt(entry + 4);
            // A count of 2^31 or more turns negative in the int cast and is skipped, as are types
            // without a size in TYPE_SIZES.
            if (type < 1 || type >= TYPE_SIZES.length || components < 0)
            {
                continue;
            }
            long size = (long)TYPE_SIZES[type] * components;
            // Values of up to 4 bytes sit inline in the entry. Larger ones lie at an offset from
            // the TIFF start, e.g. three SHORTs (6 bytes).
            int valueOffset = (size > 4) ? tiff + (int)readInt(entry + 8) : entry + 8;
            if (EXIF_SUB_IFD == tagType)
            {
                readIfd(directory, tiff, tiff + (int)readInt(entry + 8), visited);
                continue;
            }
            // Only this entry is dropped when its value would run past the data; the walk goes on
            // with the next entry.
            if (valueOffset < 0 || valueOffset + size > data.length)
            {
                continue;
            }
            if (includeUnknown || ExifDirectory.getTagNameMap().containsKey(new Integer(tagType)))
            {
                directory.setObject(tagType, readValue(type, components, valueOffset));
            }
        }
    }

    private Object readValue(int type, int components, int offset)
    {
        switch (type)
        {
            case 2: // ASCII
            {
                int end = offset;
                // Text ends at the first zero byte or after components bytes, whichever comes
                // first.
                while (end < offset + components && data[end] != 0)
                {
                    end++;
                }
                return new String(data, offset, end - offset);
            }
            case 7: // UNDEFINED: text such as a user comment after its 8-byte code
                // With more than 8 bytes and a code starting "AS", the 8-byte code is dropped and
                // the rest trimmed; other data is kept whole as text.
                if (components > 8 && data[offset] == 'A' && data[offset + 1] == 'S')
                {
                    return new String(data, offset + 8, components - 8).trim();
                }
                return new String(data, offset, components);
            case 5:
            case 10: // rationals
            {
                long[][] result = new long[components][2];
                for (int i = 0; i < components; i++)
                {
                    long num = readInt(offset + 8 * i);
                    long den = readInt(offset + 8 * i + 4);
                    if (10 == type)
                    {
                        // SRATIONAL halves are sign-extended, so 0xFFFFFFFF becomes -1 instead of
                        // 4294967295.
                        num = (int)num;
                        den = (int)den;
                    }
                    result[i][0] = num;
                    result[i][1] = den;
                }
                return result;
            }
            default:
            {
                long[] result = new long[components];
                for (int i = 0; i < components; i++)
                {
                    switch (type)
                    {
                        case 3: result[i] = readShort(offset + 2 * i); break;
                        case 8: result[i] = (short)readShort(offset + 2 * i); break;
                        case 4: result[i] = readInt(offset + 4 * i); break;
                        case 9: result[i] = (int)readInt(offset + 4 * i); break;
                        case 6: result[i] = data[offset + i]; break;
                        default: result[i] = data[offset + i] & 0xFF; break;
                    }
                }
                // One component gives a Long, several give a long[].
                return (1 == components) ? (Object)new Long(result[0]) : result;
            }
        }
    }

    private int readShort(int offset)
    {
        int a = data[offset] & 0xFF;
        int b = data[offset + 1] & 0xFF;
        // Bytes 0x01 0x02 give 258 in Motorola order and 513 in Intel order.
        return motorola ? (a << 8) | b : (b << 8) | a;
    }

    private long readInt(int offset)
    {
        long a = readShort(offset);
        long b = readShort(offset + 2);
        return motorola ? (a << 16) | b : (b << 16) | a;
    }
}
