package com.zalrelix.commonutil.dev;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.metadata.IIOMetadata;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The basic Debugging utilities
 */
public final class DbgEx
{
    private static final String NULL_TEXT = "<null>";
    private static final String EMPTY_TEXT = "<empty>";
    private static final String NEWLINE = "\n";
    private static final char TAB = '\t';

    private DbgEx()
    {
    }

    /**
     * A SecurityException is dropped without output. Any other internal failure goes to stderr
     * with its stack trace, so a debug call never throws it on to the caller.
     */
    private static final void reportInternal(Throwable t)
    {
        // Swallow
        if( t instanceof SecurityException)
            return;
        System.err.println("Dbg Internal " + t);
        t.printStackTrace();
    }

    private static char[] repeat(char ch, int count)
    {
        // A zero or negative count gives no characters, so callers can pass any indent.
        if( count <= 0 )
            return new char[0];
        char[] chars = new char[count];
        Arrays.fill(chars, ch);
        return chars;
    }

    private static void appendLine(StringBuilder sb, String text, int indent)
    {
        sb.append(repeat('\t', indent)).append(text).append(NEWLINE);
    }

    private static void appendLine(StringBuilder sb, String name, Object obj, int indent)
    {
        sb.append(repeat('\t', indent)).append(name).append('=').append(obj).append(NEWLINE);
    }    

    /**
     * Prints tabs.
     * @param indent the number of tabs to print
     */
    public static String toStringIndent(int indent)
    {
        if( indent<=0 )
            return "";
        
        return new String(repeat('\t', indent));
    }
    /**
     * Formats the hash code as 8-HEX value.
     * @param code 
     * @return the hash code for any Object as 8-HEX value
     */
    public static String toStringHex(int code)
    {
        return DbgEx.toStringHex(code, 8);
    }
    /**
     * Formats the 32-bit hash code as 2, 4 or 8 hex values.
     * @param code the hash code
     * @param padding should be 2, 4 or 8
     * @return the code as HEX value.
     */
    public static String toStringHex(int code, int padding)
    {
        if( !(padding==2 || padding==4 || padding==8) )
            throw new IllegalArgumentException("Padding should be 2, 4 or 8");
        // The padding is a minimum width, not a cap. toStringHex(0x1234, 2) still gives "0x1234",
        // and negative codes print as unsigned two's complement, so -1 gives "0xFFFFFFFF".
        return String.format("0x%1$0"+padding+"X", code);
    }
    public static String toStringPair(String msg, Object o1, Object o2)
    {
        // Gives msg + "o1=o2 [Class1/Class2]". For ("k", "a", 1) that is "ka=1
        // [java.lang.String/java.lang.Integer]". A null object prints "null" before '=' and
        // "<null>" in the class part.
        return (null!=msg?msg:"") + o1 + '=' + o2
                + " ["+ (null!=o1?DbgEx.toString(o1.getClass()):NULL_TEXT) 
                + '/' + (null!=o2?DbgEx.toString(o2.getClass()):NULL_TEXT) + ']'; 
    }
    public static String toString(String msg, Object o1, Object o2)
    {
        return DbgEx.toStringPair(msg, o1, o2);
    }

    public static String toString(String msg, int[] nums, int start, int limit, int indent, int precision, boolean isHex)
    {
    	// Hex needs at most 8 digits for a 32-bit int. Decimal needs at most 11 characters, as in
    	// "-2147483648". Widths outside these limits are rejected.
    	if( precision<=0 || (isHex&&precision>8) || (!isHex&&precision>11) )
    		throw new IllegalArgumentException("Invalid precision: "+ precision);

    	// Fits the values into about 80 characters, counting one separator each. Hex precision 8
    	// gives floor(80/9) = 8 values per line; decimal precision 11 gives floor(80/12) = 6.
    	int columns = (int)Math.floor(80.0/(precision+1));
        StringBuilder sb = new StringBuilder();

        // MSG and NULL Array
        if( null!=msg )
        {
            appendLine(sb, msg, indent);
            indent++;
            if( null==nums )
            {
                sb.append(NULL_TEXT);
                return sb.toString();
            }
        }
        if( start>nums.length )
            throw new IllegalArgumentException("Invalid offset/length" + start + '/' + nums.length);

        // Update the limit
        if( start+limit > nums.length )
            limit = nums.length-start;

        // Print the array
        String format = isHex ? "%1$0"+precision+'X' : "%1$"+precision+'d';
        for( int i=start; i<start+limit; i++ )
        {
            boolean isLast = i >= start+limit-1;
            // A zero here means `columns` values have been written on the current line, so the
            // next one starts a new indented line.
            int columnCount = ((i-start+1)%columns);
            int value = nums[i];
            String text = String.format(format, value);
            if( i == start )
                sb.append(repeat('\t', indent));
            sb.append(text);
            // The last value gets neither a space nor a newline, so the output has no trailing
            // separator.
            if( !isLast )
            {
            	if( columnCount == 0 )
                {
                    sb.append(NEWLINE);
                    sb.append(repeat('\t', indent));
                }
                else
                    sb.append(' ');
            }
        }

        return sb.toString();
    }
    /**
     * @param msg the text value before the array
     * @param nums the array
     * @param hex should we print in HEX?
     */
    public static String toString(String msg, int[] nums, boolean hex)
    {
        // Uses the widest precision for the chosen base, so any int fits its column.
        return toString(msg, nums, 0, null!=nums?nums.length:0, 0, hex?8:11, hex);
    }
    /**
     * @param msg the text value before the array
     * @param bytes the array to print
     * @param start the offset of the array
     * @param limit the number of bytes to print
     * @param indent the number of tabs
     * @param isHex should the array be printed in HEX or decimal format
     */
    public static String toString(String msg, byte[] bytes, int start, int limit, int indent, boolean isHex)
    {
        StringBuilder sb = new StringBuilder();

        // MSG and NULL Array
        if( null!=msg )
        {
            appendLine(sb, msg, indent);
            indent++;
            if( null==bytes )
            {
                sb.append(NULL_TEXT);
                return sb.toString();
            }
        }

        if( null==bytes )
            return sb.append(NULL_TEXT).toString();

        // Update the offset ant the limit
        if( start>bytes.length )
            throw new IllegalArgumentException("Invalid offset/length" + start + '/' + bytes.length);
        if( start+limit > bytes.length )
            limit = bytes.length-start;

        // Print the array
        StringBuilder bytesBuffer = new StringBuilder(16*3);
        StringBuilder asciiBuffer = new StringBuilder(16);
        final int MAX_BYTES_PER_LINE = 16;

        for( int i=start; i<start+limit; i++ )
        {
            byte value = bytes[i];
            // Formatting a Byte with %X prints it unsigned, so -1 shows as "FF". The decimal
            // branch prints the signed value, so decimal columns vary in width and the text column
            // does not line up.
            bytesBuffer.append(isHex?String.format("%1$02X", value):String.valueOf(value))
                .append(' ');

            // Only printable ASCII from 0x20 to 0x7e is shown as-is. Bytes are signed, so every
            // value of 0x80 and above is negative and shows as '.'.
            asciiBuffer.append(value>=0x20&&value<=0x7e?(char)value:'.');
            boolean isLast = i >= start+limit-1;
            int columnCount = ((i-start+1)%MAX_BYTES_PER_LINE);
            if( columnCount == 0 || isLast )
            {
                sb.append(repeat('\t', indent));
                sb.append(bytesBuffer.toString());
                // Pads the short last line so its character column lines up with full lines in hex
                // mode, where every byte takes three characters. With 5 bytes left, 3*(16-5)+2-1 =
                // 34 spaces, so 15 + 34 = 49, the same as 48 + 1 on a full line.
                sb.append(repeat(' ', 0 == columnCount ? 1 : 3*(MAX_BYTES_PER_LINE - columnCount)+2-1));
                sb.append(asciiBuffer);
                // Stops before the newline so the dump never ends with a line break.
                if( isLast )
                    break;
                sb.append(NEWLINE);
                bytesBuffer = new StringBuilder(16*3);
                asciiBuffer = new StringBuilder(16);
            }
        }

        return sb.toString();
    }
    /**
     * @param msg the text value before array
     * @param bytes the array
     * @param isHex should we print the array in HEX or decimal format
     */
    public static String toString(String msg, byte[] bytes, boolean isHex)
    {
        // Dumps the whole array with no indent.
        return toString(msg, bytes, 0, null!=bytes?bytes.length:0, 0, isHex);
    }

    public static String toString(String msg, Object[] array, int indent)
    {
        StringBuilder sb = new StringBuilder();

        // MSG and NULL Array
        if( null!=msg )
        {
            sb.append(repeat('\t', indent));
            sb.append(msg);
            // The message line only ends with a newline when elements follow. For a null or empty
            // array, the marker is printed on the same line as the message.
            if( null!=array && array.length>0 )
            {
                sb.append(NEWLINE);
                indent++;
            }
        }
        
        if( null!=array )
        {
            if( array.length > 0 )
            {
                for(int i=0; i<array.length; i++ )
                {
                    // Each element becomes "index=value" on its own line.
                    String elementMsg = ""+i+'='+array[i];
                    appendLine(sb, elementMsg, indent);
                }
            }
            else
                sb.append(EMPTY_TEXT);
        }
        else
            sb.append(NULL_TEXT);

        return sb.toString();
    }

    /**
     * Converts the given integer array to a string
     * where the separator between the values is " "
     * @param values the array of numbers
     * @return the string for the numbers
     */
    public static String toString(int[] values)
    {
        return toString(values, 0, values.length, " ");
    }
    /**
     * Converts the given float array to a string
     * where the separator between the values is " "
     * @param values the array of numbers
     * @return the string for the numbers
     */
    public static String toString(float[] values)
    {
        return toString(values, 0, values.length, " ");
    }
    /**
     * Converts the given char array to a string
     * where the separator between the values is ' '
     * @param values the array of numbers
     * @return the string for the numbers
     */
    public static String toString(char[] values)
    {
        return toString(values, 0, values.length, ' '); 
    }
    
    public static String toString(int[] values, int offset, int length, String separator)
    {
        // A null separator falls back to ",". The float variant throws instead.
        if( null == separator )
            separator = ",";
        
        if( length+offset > values.length )
            length = values.length - offset;

        // The capacity is only an initial guess of about 5 characters per value, and the builder
        // grows as needed.
        StringBuilder buffer = new StringBuilder(5*length);
        for(int i=offset; i<offset+length; i++)
        {
            buffer.append(values[i]);
            if( i < offset+length-1 )
                buffer.append(separator);
        }
        return buffer.toString();
    }

    public static String toString(float[] values, int offset, int length, String separator)
    {
        if( null == separator )
            throw new NullPointerException("separator");
        
        if( length+offset > values.length )
            length = values.length - offset;

        StringBuilder buffer = new StringBuilder(10*length);
        for(int i=offset; i<offset+length; i++)
        {
            buffer.append(values[i]);
            if( i < offset+length-1 )
                buffer.append(separator);
        }
        return buffer.toString();
    }

    public static String toString(char[] values, int offset, int length, char separator)
    {
        StringBuilder buffer = new StringBuilder(2*length);
        if( length+offset > values.length )
            length = values.length - offset;

        // A separator follows every char, the last one included. The int and float variants only
        // put it between values.
        for(int i=offset; i<offset+length; i++)
            buffer.append(values[i]).append(separator);
        return buffer.toString();
    }    
    /**
     * Converts the given byte array to a string in HEX or decimal format
     * @param bytes the array to print
     * @return the string for the bytes
     */
    public static String toString(byte[] bytes, boolean isHex)
    {
        return toString(null, bytes, isHex);
    }    
    /**
     * Converts the given byte array to a string in HEX or decimal format
     * @param bytes the array to print
     * @param offset the offset from where to print
     * @param length the length to i.e. the limit
     * @return the string for the bytes
     */
    public static String toString(byte[] bytes, int offset, int length, boolean isHex)
    {
        return toString(null, bytes, offset, length, 0, isHex);
    }

    public static String toString(String msg, Enumeration enumeration, int indent)
    {
        StringBuilder sb = new StringBuilder();
        if( null!=msg )
        {
            sb.append(repeat('\t', indent));
            sb.append(msg);
            if( null!=enumeration )
            {
                sb.append(NEWLINE);
                indent++;
            }
        }
        
        if( null!=enumeration )
        {
            int i = 0;
            while( enumeration.hasMoreElements() )
            {
                sb.append(repeat('\t', indent));
                sb.append(i++).append("=");
                sb.append(enumeration.nextElement());
                // Every element, including the last, ends with a newline.
                sb.append(NEWLINE);
            }
            if( i==0 )
                sb.append(EMPTY_TEXT);
        }
        else
            sb.append(NULL_TEXT);
        
        return sb.toString();
    }

    public static String toString(String msg, Iterator<?> it, int indent)
    {
        StringBuilder sb = new StringBuilder();
        if( null!=msg )
        {
            sb.append(repeat('\t', indent));
            sb.append(msg);
            if( null!=it && it.hasNext() )
            {
                sb.append(NEWLINE);
                indent++;
            }
        }
        
        if( null!=it )
        {
            int i = 0;
            while( it.hasNext() )
            {
                sb.append(repeat('\t', indent));
                sb.append(i++).append("=");
                sb.append(it.next());
                // Unlike the Enumeration variant, no newline follows the last element.
                if( it.hasNext() )
                    sb.append(NEWLINE);
            }
            if( i==0 )
                sb.append(EMPTY_TEXT);
        }
        else
            sb.append(NULL_TEXT);
        
        return sb.toString();
    }
    
    public static String toString(String msg, Collection<?> collection, int indent)
    {
        if( null!=collection )
            return toString(msg, collection.iterator(), indent);
        else
            return (null!=msg?msg:"") + NULL_TEXT;
    }

    public static String toString(String msg, Map<?,?> map, int indent)
    {
        StringBuilder sb = new StringBuilder();
        if( null!=msg )
        {
            sb.append(repeat('\t', indent));
            sb.append(msg);
            if( null!=map && map.size()>0 )
            {
                sb.append(NEWLINE);
                indent++;
            }
        }
        
        if( null!=map )
        {
            if( map.size() > 0 )
            {
                Iterator<? extends Map.Entry<?,?>> it = map.entrySet().iterator();
                while( it.hasNext() )
                {
                    Map.Entry<?,?> entry = it.next();
                    sb.append(repeat('\t', indent));
                    sb.append(entry.getKey()).append("=");
                    Object entryValue = entry.getValue();
                    // Array, Collection and Map values start on a new line, one tab deeper, and
                    // are printed recursively. Any other value is printed inline after '='.
                    if( entryValue instanceof Object[] )
                    {
                        sb.append(NEWLINE);
                        sb.append(DbgEx.toString(null, (Object[])entryValue, indent+1));
                    }
                    else if( entryValue instanceof Collection )
                    {
                        sb.append(NEWLINE);
                        sb.append(DbgEx.toString(null, (Collection<?>)entryValue, indent+1));
                    }
                    else if( entryValue instanceof Map )
                    {
                        sb.append(NEWLINE);
                        sb.append(DbgEx.toString(null, (Map<?,?>)entryValue, indent+1));
                    }
                    else
                        sb.append(entry.getValue());
                    
                    // The last entry gets no newline, so the output ends on the last value.
                    if( it.hasNext() )
                        sb.append(NEWLINE);
                }
            }
            else
                sb.append(EMPTY_TEXT);
        }
        else
            sb.append(NULL_TEXT);
        
        return sb.toString();
    }    

    /**
     * Keeps the last `nodesToShow` dot-separated parts of the name. For "a.b.C", 1 gives "C" and 2
     * gives "b.C". Zero or a negative count returns the name unchanged, and so does a name with no
     * dot.
     */
    public static String toStringClass(String clazz, int nodesToShow)
    {
        if( null == clazz )
            return NULL_TEXT;
        
        String result = clazz;
        int pos = -1;
        for(int i=0; i< nodesToShow; i++)
        {
            pos = result.lastIndexOf('.');
            // Stops when no dot is left, or when the only dot is at the start. Asking for more
            // parts than the name has leaves pos at -1, which returns the full name.
            if( pos<=0 || pos>=result.length() )
                break;
            result = result.substring(0, pos);
        }
        
        String shortClazz;
        // pos is the dot found on the last pass, so everything after it is kept.
        if( pos >= 0 && pos < clazz.length()-1 )
            shortClazz = clazz.substring(pos+1);
        else
            shortClazz = clazz;
        
        return shortClazz;
    }    

    public static String toString(Class clazz, int nodesToShow)
    {
        if( null == clazz )
            return NULL_TEXT;
        
        return DbgEx.toStringClass(clazz.getName(), nodesToShow);
    }
    /**
     * @return the full class name. I.e. for "com.zalrelix.commonutil.dev.DbgEx" 
     * it returns "com.zalrelix.commonutil.dev.DbgEx".
     */
    public static String toString(Class clazz)
    {
        // A count of -1 skips the shortening loop, so the full name is returned.
        return toString(clazz, -1);
    }
    /**
     * @return the class name in simple format. I.e. for "com.zalrelix.commonutil.dev.DbgEx" 
     * it returns "DbgEx".
     */
    public static String toStringShortest(Class clazz)
    {
        return toString(clazz, 1);
    }
    /**
     * Returns the identity hash code of the object in the format @0xHASHCODE.
     * @return the identity hash code as '@' followed by the 8-HEX value.
     */
    public static String toString(Object o)
    {
        if( null == o )
            return NULL_TEXT;
        
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        // The identity hash is used, so an overridden hashCode has no effect on the output, e.g.
        // "@0x1B6D3586".
        sb.append(DbgEx.toStringHex(System.identityHashCode(o)));
        return sb.toString();
    }
    /**
     * Converts the Object's class to string using the given number of
     * name nodes, followed by the identity hash code of the object.
     */
    public static String toString(Object o, int nodesToShow)
    {
        if( o == null )
            return NULL_TEXT;
        
        // Gives the shortened class name followed by the identity hash, e.g. "DbgEx@0x1B6D3586"
        // for one node.
        return toString(o.getClass(), nodesToShow) + toString(o);
    }

    /**
     * Associates the given message to the given "class" output 
     * using DbgEx.toString_...(String,...) printing family methods.
     * @param msg the message to append before the class text
     * @param clazz the class or interface to process
     */
    public static String toString(String msg, Class clazz, int indent)
    {
        return toString(msg, clazz, false, true, true, true, indent);
    }
    /**
     * Associates the given message to the given "class" output 
     * using DbgEx.toString_...(String,...) printing family methods.
     * @param msg the message to append before the class text
     * @param clazz the class or interface to process
     * @param isPublic should the returned Constructors and Methods be only the public ones?
     * @param hasConstructors should constructors be returned?
     * @param hasMethods should methods be returned?
     * @param hasFields should fields be returned?
     */
    public static String toString(String msg, Class clazz, boolean isPublic, boolean hasConstructors, boolean hasMethods, boolean hasFields, int indent)
    {
        StringBuilder sb = new StringBuilder();
        if( null!=msg )
            sb.append(msg);
        appendLine(sb, clazz.getName() + " (" + DbgEx.toStringHex(clazz.hashCode()) + ")", indent);
        // If reflection access is denied, the output keeps whatever sections were built before the
        // denial.
        try
        {
            if( hasConstructors )
            {
                String list = "";
                if( isPublic )
                    list = "Public Constructors ";
                else
                    list = "All Constructors ";
                // Public mode uses getConstructors/getMethods/getFields, which for methods and
                // fields include inherited public members. Otherwise only members declared in this
                // class are listed, at every access level.
                Constructor[] constructors = isPublic ? clazz.getConstructors() : clazz.getDeclaredConstructors();
                list += constructors.length;
                sb.append(toString(list, constructors, indent+1));
            }
            if( hasMethods )
            {
                String list = "";
                if( isPublic )
                    list = "Public Methods ";
                else
                    list = "All Methods ";
                Method[] methods = isPublic ? clazz.getMethods() : clazz.getDeclaredMethods();
                list += methods.length;
                sb.append(toString(list, methods, indent+1));
            }
            if( hasFields )
            {
                String list = "";
                if( isPublic )
                    list = "Public Fields ";
                else
                    list = "All Fields ";
                Field[] fields = isPublic ? clazz.getFields() : clazz.getDeclaredFields();
                list += fields.length;
                sb.append(toString(list, fields, indent+1));
            }
        }
        catch( SecurityException e )
        {
            reportInternal(e);
        }
        
        return sb.toString();
    }
    // Implementation Hint:
    // To get all Constructor and Method parameters and checked exceptions types there is 
    // Type class and derived: GenericArrayType(char[]/Object[]), ParameterizedType(List<String>), 
    // TypeVariable(Map<K, List<List<V>>), WeildcardType(Comparable<? supper ...>).

    public static String toString(String msg, AttributeSet attributes, int indent)
    {
        StringBuilder sb = new StringBuilder();
        if( null != msg )
        {
            appendLine(sb, msg, indent);
            if( null==attributes )
                sb.append(NULL_TEXT);
            else
                indent++;
        }

        if( null!=attributes )
        	appendAttributes(sb, attributes, indent);
    	
    	return sb.toString();
    }

    private static void appendAttributes(StringBuilder sb, AttributeSet as, int indent)
    {
        Enumeration attributeNames = as.getAttributeNames();
        // An empty set still gets one "# <empty>" line, so the section is never blank.
        if( !attributeNames.hasMoreElements() )
        {
        	sb.append(repeat('\t', indent)).append("# ").append(EMPTY_TEXT).append(NEWLINE);
        }

        while(attributeNames.hasMoreElements())
        {
            Object name = attributeNames.nextElement();
            Object attribute = as.getAttribute(name);
            // Each entry is written as "# name=value [NameClass/ValueClass]".
            sb.append(repeat('\t', indent)).append("# ").append(name).append("=");
            // A nested AttributeSet prints "<complex>:" in place of its value, and its own entries
            // follow one tab deeper.
            if (attribute instanceof AttributeSet)
                sb.append("<complex>:");
            else
                sb.append(attribute);

            sb.append(" [").append(DbgEx.toString(name.getClass()))
            	.append('/').append(DbgEx.toString(attribute.getClass()))
            	.append(']');

            if (attribute instanceof AttributeSet)
            {
                sb.append("; attributes:").append(NEWLINE);
                appendAttributes(sb, (AttributeSet) attribute, indent+1);
            }
            else
            	sb.append(NEWLINE);
        }
    }

    public static String toString(String msg, Element element, boolean hasChildren, boolean hasAttributes, int indent)
    {
        StringBuilder sb = new StringBuilder();
        if( null != msg )
        {
            appendLine(sb, msg, indent);
            indent++;
        }
        if( null != element )
        	appendElement(sb, element, hasChildren, hasAttributes, indent);
        else
        	sb.append(NULL_TEXT);
    	
    	return sb.toString();
    }

    private static void appendElement(StringBuilder sb, Element element, boolean hasChildren, boolean hasAttributes, int indent)
    {
    	sb.append(repeat('\t', indent)).append("* ")
    			.append(null!=element.getName()?element.getName():"???")
    			.append(" [").append(DbgEx.toString(element.getClass())).append(']');

    	int start = element.getStartOffset();
        int end = element.getEndOffset();
        sb.append(": offsets: [").append(start).append(",").append(end).append("]");

		if (hasAttributes)
		{
    		// With attributes shown, the offsets line ends with a label and the attributes follow
    		// two tabs deeper than the element line.
    		appendLine(sb, "; attributes:", 0);
			appendAttributes(sb, element.getAttributes(), indent + 2);
		}
		else
    		appendLine(sb, "", 0);

		if( element.isLeaf() )
		{
			Document doc = element.getDocument();
			try
			{
				// end-start is the element's length in the document, so the text covers exactly
				// the element's range.
				String text = doc.getText(start, end-start);
	    		// Leaf text is cut to at most 512 characters to keep large documents readable.
	    		sb.append(repeat('\t', indent+2)).append("text='").append(text, 0, Math.min(512, text.length()));
	    		appendLine(sb, "'", 0);
			}
			catch(BadLocationException e)
			{
				sb.append("!Cannot get text!");
			}
		}
		
		if( hasChildren )
		{
	        int nested = element.getElementCount();
	        for( int i=0; i<nested; i++ )
	        {
	            Element child = element.getElement(i);
	            // Children go one tab deeper than their parent, and their attributes two tabs
	            // below that.
	            appendElement(sb, child, hasChildren, hasAttributes, indent+1);
	        }
		}
    }
    /**
     * Prints the element tree of the Document starting from its default root element.
     * @see javax.swing.text.Document
     */
    public static String toString(String msg, Document document, boolean hasAttributes, int indent)
    {
        // A null document gives a null root, which prints as "<null>".
        Element root = null != document ? document.getDefaultRootElement(): null;
        return toString(msg, root, true, hasAttributes, indent);
    }
    public static String toString(String msg, org.w3c.dom.Document document, int indent)
    {
        org.w3c.dom.Element root = null != document ? document.getDocumentElement() : null;
        return toString(msg, root, indent);
    }
    public static String toString(String msg, Node node, int indent)
    {
        StringBuilder sb = new StringBuilder();
        if( null != msg )
        {
            appendLine(sb, msg, indent);
            if( null!=node )
                indent++;
        }
        appendNode(sb, node, indent);
        return sb.toString();
    }

    private static void appendNode(StringBuilder sb, Node node, int indent)
    {
        if( null==node )
        {
            sb.append(NULL_TEXT);
            return;
        }
        
        // Text nodes print their data in quotes. Every other node prints its node name.
        if( node.getNodeType() == Node.TEXT_NODE )
        {
            Text text = (Text)node;
            appendLine(sb, "\""+text.getData()+"\"", indent);
        }
        else
            appendLine(sb, node.getNodeName(), indent);
        
        if( node.hasAttributes() )
        {
            // appendNodeMap ends without a newline, so one is added here before the children.
            appendNodeMap(sb, node.getAttributes(), indent+1);
            sb.append(NEWLINE);
        }
        
        NodeList list = node.getChildNodes();
        for( int i=0; i<list.getLength(); i++ )
        {
            Node child = list.item(i);
            appendNode(sb, child, indent+1);
        }
    }

    public static String toString(String msg, NamedNodeMap attributes, int indent)
    {
        StringBuilder sb = new StringBuilder();
        if( null!=msg )
        {
            sb.append(repeat('\t', indent));
            sb.append(msg);
            if( attributes.getLength()>0 )
            {
                sb.append(NEWLINE);
                indent++;
            }
        }
        
        appendNodeMap(sb, attributes, indent);
        
        return sb.toString();
    }

    private static void appendNodeMap(StringBuilder sb, NamedNodeMap attributes, int indent)
    {
        // Attributes are separated by newlines, with none after the last one, so callers decide
        // how the line ends.
        int n = attributes.getLength();
        if( 0>=n )
        	sb.append(EMPTY_TEXT);
        else
        {
            for( int i=0; i<n; i++ )
            {
                Node attribute = attributes.item(i);
                sb.append(repeat('\t', indent));
                sb.append(attribute.getNodeName()).append("=");
                sb.append(attribute.getNodeValue());
                if( i<n-1 )
                    sb.append(NEWLINE);
            }
        }
    }

    public static String toString(String msg, InetAddress address, int indent)
    {
        StringBuilder sb = new StringBuilder(256);
        
        if( null != msg )
        {
            appendLine(sb, msg, indent);
            indent++;
        }
        
        if( null!=address )
        {
            // The host name lookups may need a reverse name-service query, so this call can block.
            // The labels are padded so the '=' signs line up.
            appendLine(sb, "CanonicalName", address.getCanonicalHostName(), indent);
            appendLine(sb, "Address      ", address.getHostAddress(), indent);
            appendLine(sb, "Name         ", address.getHostName(), indent);
            appendLine(sb, "AnyLocal     ", address.isAnyLocalAddress(), indent);
            appendLine(sb, "LinkLocal    ", address.isLinkLocalAddress(), indent);
            appendLine(sb, "Loopback     ", address.isLoopbackAddress(), indent);
            appendLine(sb, "MCGlobal     ", address.isMCGlobal(), indent);
            appendLine(sb, "MCLinkLocal  ", address.isMCLinkLocal(), indent);
            appendLine(sb, "MCNodeLocal  ", address.isMCNodeLocal(), indent);
            appendLine(sb, "MCOrgLocal   ", address.isMCOrgLocal(), indent);
            appendLine(sb, "MCSiteLocal  ", address.isMCSiteLocal(), indent);
            appendLine(sb, "Multicast    ", address.isMulticastAddress(), indent);
            appendLine(sb, "SiteLocal    ", address.isSiteLocalAddress(), indent);
        }
        else
            sb.append(NULL_TEXT);
        
        return sb.toString();
    }

    /**
     * Converts the given color to a string.
     * @param color the AWT color
     * @return the string obtained from the color values in format: [Red,Green,Blue,Alpha]
     */
    public static final String toString(Color color)
    {
        if( null == color )
            return NULL_TEXT;
        return new StringBuilder()
        	.append('[').append(color.getRed()).append(',')
        		.append(color.getGreen()).append(',')
        		.append(color.getBlue()).append(',')
        		.append(color.getAlpha()).append(']')
        	.toString();
    }

    /**
     * Converts the given Rectangle to a string.
     * @return the string obtained from the Rectangle values in format: [XxY,WIDTHxHEIGHT]
     */
    public static String toString(String msg, Rectangle rect, int indent)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(repeat('\t', indent));
        if( null!=msg )
        	sb.append(msg);
        if( null != rect )
        {
        	sb.append('[').append(rect.x).append('x').append(rect.y).append(',');
        	sb.append(rect.width).append('x').append(rect.height).append(']');
        }
        else
            sb.append(NULL_TEXT);
        
        return sb.toString();
    }

    /**
     * Converts the given Dimension to a string.
     * @return the string obtained from the Dimension values in format: WIDTHxHEIGHT
     */
    public static String toString(String msg, Dimension dim, int indent)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(repeat('\t', indent));
        if( null!=msg )
        	sb.append(msg);
        if( null != dim )
        	sb.append(dim.width).append('x').append(dim.height);
        else
            sb.append(NULL_TEXT);
        
        return sb.toString();
    }
    
    /**
     * Prints the InputMap. Optionally all keys can be printed.
     * @param msg the text to print before the key strokes
     * @param inputMap the InputMap object, where key is KeyStroke and the value is an Object
     * @param allKeys should all keys be returned?
     */
    public static String toString(String msg, InputMap inputMap, boolean allKeys, int indent)
    {
    	KeyStroke[] keys = null;
    	// allKeys also includes the bindings of parent maps. keys covers only this map.
    	if( null != inputMap )
    		keys = allKeys ? inputMap.allKeys() : inputMap.keys();
    	if( null != inputMap && null == keys )
    		keys = new KeyStroke[0];
    	
        // The capacity guesses about 30 characters per binding.
        StringBuilder sb = new StringBuilder(null!=keys ? keys.length*30 : 32);        
	    if( null != msg )
	    {
	        appendLine(sb, msg, indent);
	        indent++;
	    }

        if( null != keys )
        {
	        KeyStroke[] keyStrokes = keys;
	        if( keyStrokes.length > 0 )
	        {
		        for( KeyStroke stroke : keyStrokes )
		        {
		        	sb.append(repeat('\t', indent));
		        	sb.append(stroke).append("=").append(inputMap.get(stroke));
		        	sb.append(NEWLINE);
		        }
	        }
	        else
	        	sb.append(EMPTY_TEXT);
        }
		else
			sb.append(NULL_TEXT);

		return sb.toString();
	}

    public static String toString(String msg, DataFlavor flavor, int indent)
    {
        StringBuilder sb = new StringBuilder(null!=flavor?256:32);        
    	
        if( null != msg )
        {
            appendLine(sb, msg, indent);
            indent++;
        }
        
        if( null != flavor )
        {
            appendLine(sb, "getMimeType: ", flavor.getMimeType(), indent);
            appendLine(sb, "getHumanPresentableName: ", flavor.getHumanPresentableName(), indent);
            appendLine(sb, "getRepresentationClass: ", flavor.getRepresentationClass(), indent);
            appendLine(sb, "isMimeTypeSerializedObject: ", flavor.isMimeTypeSerializedObject(), indent);
            appendLine(sb, "isRepresentationClassInputStream: ", flavor.isRepresentationClassInputStream(), indent);
            appendLine(sb, "isRepresentationClassSerializable: ", flavor.isRepresentationClassSerializable(), indent);
            appendLine(sb, "isRepresentationClassRemote: ", flavor.isRepresentationClassRemote(), indent);
            appendLine(sb, "isFlavorSerializedObjectType: ", flavor.isFlavorSerializedObjectType(), indent);
            appendLine(sb, "isFlavorRemoteObjectType: ", flavor.isFlavorRemoteObjectType(), indent);
            appendLine(sb, "isFlavorJavaFileListType: ", flavor.isFlavorJavaFileListType(), indent);
        }
        else
            sb.append(NULL_TEXT);
		
		return sb.toString();
	}

    public static String toStringChildren(String msg, Container container, int indent)
    {
        StringBuilder sb = new StringBuilder();
        if( null!=msg )
            appendLine(sb, msg, indent);

        if( null!=container )
        {
            appendLine(sb, String.valueOf(container), indent);
            appendChildren(sb, container, indent+1);
        }
        else
            sb.append(NULL_TEXT);

        return sb.toString();
    }

    /**
     * Walks depth-first, putting each nested container's children one tab deeper than the
     * container.
     */
    private static void appendChildren(StringBuilder sb, Container container, int indent)
    {
        Component[] components = container.getComponents();
        for(int i=0; i<components.length; i++)
        {
            Component c = components[i];
            appendLine(sb, "Child: "+i+"="+c, indent);
            if( c instanceof Container )
                appendChildren(sb, (Container)c, indent+1);
        }
    }
    
    public static String toStringParent(String msg, Component component, int indent)
    {
        StringBuilder sb = new StringBuilder();
        if( null!=msg )
            appendLine(sb, msg, indent);

        if( null!=component )
        {
            int localIndent = appendParents(sb, component, indent);
            appendLine(sb, String.valueOf(component), localIndent);
        }
        else
            sb.append(NULL_TEXT);

        return sb.toString();
    }
    
    /**
     * Recurses to the top-level container first, so the outermost ancestor is printed at the
     * starting indent and each level below it gets one more tab. It returns the indent for the
     * given component. With indent 0, frame, panel and button print at 0, 1 and 2.
     */
    private static int appendParents(StringBuilder sb, Component component, int indent)
    {
        Container parent = component.getParent();
        if( null == parent )
            return indent;

        int localIndent = appendParents(sb, parent, indent);
        appendLine(sb, String.valueOf(parent), localIndent);
        return ++localIndent;
    }
    
    /**
     * Converts the JRE system properties to string if possible.
     */
    public static String toStringSystemProps()
    {
        try
        {
            // System properties are a Map, so the Map dumper prints them one tab deep.
            return toString("JRE Properties:\n", System.getProperties(), 1);
        }
        catch(SecurityException e)
        {
            // Without permission, a message is returned in place of the properties, and nothing is
            // reported.
            return "No permissions to access system properties!";
        }
    }

    private final static double BYTES_PER_M = 1024.0*1024.0;
    /**
     * Converts the given number in bytes to megabytes number.
     * @param bytes the count in bytes
     * @return the given number in bytes in megabytes
     */
    private final static double toMegabytes(long bytes)
    {
    	// Divides by 1024*1024, so 268435456 bytes gives 256.000.
    	return bytes / DbgEx.BYTES_PER_M;
    }
    /**
     * Returns the used memory in Megabytes.
     * If the gcBefore is true then the garbage collector will be called.
     * @param msg the message before the memory values
     * @param gcBefore should we call the garbage collector before using the values?
     */
    public final static String toStringMemory(String msg, boolean gcBefore)
    {
        try
        {
            Runtime rt = Runtime.getRuntime();
            // gc() is only a request. The yield gives the collector a chance to run before the
            // figures are read.
            if( true == gcBefore )
            {
                rt.gc();
                Thread.yield();
            }
            long max = rt.maxMemory();
            long total = rt.totalMemory();
            long free = rt.freeMemory();
            // Used is total minus free, taken from the heap the JVM has currently reserved. Max is
            // the upper limit the heap may grow to.
            return String.format("%s Max=%.3f, Total=%.3f, Free=%.3f, Used=%.3f",
            		null!=msg?msg:"Memory",
                	toMegabytes(max), toMegabytes(total), toMegabytes(free), toMegabytes(total-free));
        }
        catch( Exception e )
        {
            DbgEx.reportInternal(e);
            return "Cannot get memory";
        }
    }
    /**
     * Each pixel of the RenderedImage is written as 0x followed by the HEX band values
     * for RGB colors and as the index value for IndexColorModel images. 
     * The msg is used as descriptive text.
     */
    public static final String toStringData(String msg, RenderedImage image, int indent)
    {
        StringBuilder sb = new StringBuilder(1024);
        if( null!=msg )
        {
            appendLine(sb, msg, indent);
            indent++;
        }
        
        if( null==image )
        {
            sb.append(NULL_TEXT);
            return sb.toString();
        }
        
        final int w = image.getWidth();
        final int h = image.getHeight();
        // getData returns the whole image as one raster, so the full image is read in one call.
        final Raster r = image.getData();
        final int b = r.getNumBands();
        int[] c = null;
        for(int y=0; y<h; y++)
        {
        	sb.append(repeat('\t', indent));
            for(int x=0; x<w; x++)
            {
                // The pixel array is passed back in, so after the first pixel getPixel fills the
                // same array instead of allocating one per pixel.
                c = r.getPixel(x, y, c);
                // For indexed images, band 0 holds the palette index, printed in decimal. For
                // other images each band is printed as at least two hex digits, so an RGB pixel
                // (255,0,16) shows as "0xFF0010".
                if( image.getColorModel() instanceof IndexColorModel )
                    sb.append(c[0]).append(' ');
                else
                {
                    sb.append("0x");
                    for( int i=0; i<b; i++ )
                        sb.append(String.format("%1$02X", c[i]));
                    sb.append(' ');
                }
            }
            // No newline after the last row, like the other dumps here.
            if( y<h-1 )
            	sb.append(NEWLINE);
        }

        return sb.toString();
    }

    public static final String toString(String msg, IIOMetadata metadata, int indent)
    {
    	StringBuilder sb = new StringBuilder(1024);
    	if( null != msg )
    	{
    		appendLine(sb, msg, indent);
    		indent++;
		}
    	
    	if( null!=metadata )
    	{
	    	String[] formats = metadata.getMetadataFormatNames();
	    	for(int i=0; i<formats.length; i++)
	    	{
	    		String format = formats[i];
	    		// Each format is numbered as index/count, e.g. "Format [0/2]=name", and its tree
	    		// follows one tab deeper.
	    		appendLine(sb, "Format ["+i+'/'+formats.length+"]="+format, indent);
	    		appendNode(sb, metadata.getAsTree(format), indent+1);
	    	}
    	}
    	else
    		sb.append(NULL_TEXT);
    	
		return sb.toString();
    }
}
