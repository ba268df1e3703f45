/*
 * Names EXIF tags for the Directory base class: a static table, filled once when the class loads,
 * maps tag types to readable names, and getNames hands it to Directory's name lookup.
 */
package qnext.external.services.lib.image.metadata.exif;

import java.util.HashMap;
import java.util.Map;

import qnext.external.services.lib.image.metadata.Directory;

/**
 * Tags of the EXIF main image directory and its EXIF sub-directory.
 */
public class ExifDirectory extends Directory
{
    /**
     * One table shared by every instance, filled by the static block before any instance can
     * exist.
     */
    private static final HashMap tagNameMap = new HashMap();

    static
    {
        put(0x010E, "Image Description");
        put(0x010F, "Make");
        put(0x0110, "Model");
        put(0x0112, "Orientation");
        put(0x011A, "X Resolution");
        put(0x011B, "Y Resolution");
        put(0x0128, "Resolution Unit");
        put(0x0131, "Software");
        put(0x0132, "Date/Time");
        put(0x013B, "Artist");
        put(0x8298, "Copyright");
        put(0x829A, "Exposure Time");
        put(0x829D, "F-Number");
        put(0x8822, "Exposure Program");
        put(0x8827, "ISO Speed Ratings");
        put(0x9000, "Exif Version");
        put(0x9003, "Date/Time Original");
        put(0x9004, "Date/Time Digitized");
        put(0x9201, "Shutter Speed Value");
        put(0x9202, "Aperture Value");
        put(0x9203, "Brightness Value");
        put(0x9204, "Exposure Bias Value");
        put(0x9207, "Metering Mode");
        put(0x9209, "Flash");
        put(0x920A, "Focal Length");
        put(0x9211, "Image Number");
        put(0x9213, "Image History");
        put(0x9286, "User Comment");
        put(0xA002, "Exif Image Width");
        put(0xA003, "Exif Image Height");
        put(0xA402, "Exposure Mode");
        put(0xA403, "White Balance Mode");
        put(0xA408, "Contrast");
        put(0xA409, "Saturation");
        put(0xA40A, "Sharpness");
    }

    private static void put(int tagType, String name)
    {
        // Keys are boxed as Integer, matching how Directory.getTagName looks names up; a second
        // put of the same tag type would replace its name.
        tagNameMap.put(new Integer(tagType), name);
    }

    /**
     * The shared table of tag names by tag type (Integer).
     */
    public static HashMap getTagNameMap()
    {
        // The live map, not a copy: entries changed through it change the names every
        // ExifDirectory reports.
        return tagNameMap;
    }

    public String getDirectoryName()
    {
        return "Exif";
    }

    protected Map getNames()
    {
        // Tag types absent here read as "Unknown tag" through Directory.getTagName.
        return tagNameMap;
    }
}
