package qnext.external.services.lib.image.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A group of metadata tags, each a tag type with its value. Values are strings, numbers, arrays of
 * numbers or rationals (long[2] of numerator and denominator).
 */
public abstract class Directory implements Serializable
{
    private final Map values = new HashMap();
    private final List tags = new ArrayList();

    public abstract String getDirectoryName();

    /**
     * Tag names by tag type (Integer).
     */
    protected abstract Map getNames();

    public void setObject(int tagType, Object value)
    {
        Integer key = new Integer(tagType);
        if (!values.containsKey(key))
        {
            tags.add(new Tag(tagType, this));
        }
        values.put(key, value);
    }

    /**
     * Tags in the order they were set.
     */
    public Iterator getTags()
    {
        return tags.iterator();
    }

    public String getTagName(int tagType)
    {
        String name = (String)getNames().get(new Integer(tagType));
        return (null != name) ? name : "Unknown tag";
    }

    public String getUnknownTagName(int tagType)
    {
        String hex = Integer.toHexString(tagType);
        while (hex.length() < 4)
        {
            hex = "0" + hex;
        }
        return "Unknown tag (0x" + hex + ")";
    }

    /**
     * The value as stored: strings as they are, numbers and arrays of numbers in decimal,
     * rationals as "numerator/denominator". Null for a tag that is not set.
     */
    public String getString(int tagType)
    {
        Object value = values.get(new Integer(tagType));
        if (null == value)
        {
            return null;
        }
        if (value instanceof long[][])
        {
            long[][] rationals = (long[][])value;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < rationals.length; i++)
            {
                if (i > 0) sb.append(' ');
                sb.append(rationals[i][0]).append('/').append(rationals[i][1]);
            }
            return sb.toString();
        }
        if (value instanceof long[])
        {
            long[] numbers = (long[])value;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < numbers.length; i++)
            {
                if (i > 0) sb.append(' ');
                sb.append(numbers[i]);
            }
            return sb.toString();
        }
        return value.toString();
    }

    /**
     * A readable value: a single rational is given as a whole number, "1/n", or a decimal with
     * up to three places (28/10 gives "2.8").
     */
    public String getDescription(int tagType) throws MetadataException
    {
        Object value = values.get(new Integer(tagType));
        if (null == value)
        {
            throw new MetadataException("Tag " + getUnknownTagName(tagType) + " has no value");
        }
        if (value instanceof long[][] && ((long[][])value).length == 1)
        {
            long num = ((long[][])value)[0][0];
            long den = ((long[][])value)[0][1];
            if (0 == den)
            {
                throw new MetadataException("Tag " + getUnknownTagName(tagType) + " divides by zero");
            }
            if (0 == num % den)
            {
                return "" + (num / den);
            }
            if (1 == num)
            {
                return "1/" + den;
            }
            double d = Math.round((double)num / den * 1000) / 1000.0;
            return "" + d;
        }
        return getString(tagType);
    }
}
