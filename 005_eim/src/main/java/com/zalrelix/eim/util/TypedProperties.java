package com.zalrelix.eim.util;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.picture.EIMTypePicture;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties storage parser that supports different types of properties - not only strings.
 * 
 * <p>It is recommended to use this class or parsing methods with all Properties.
 */
public class TypedProperties implements PropertyParser
{
	/*-- Constants. ----------------------------------------*/

	private static final Pattern CSV_PATTERN = Pattern.compile("(([^,\"]*)|(\"([^\"]*)\"))(,|$)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	/** Log component. */
	private static final EIMLogger LOG = EIMLogger.getInstance();

	/*-- Members. ------------------------------------------*/
	
	/**
	 * Property values by property name.
	 */
	private final Map<String, Object> values;

	/*-- Constructor. --------------------------------------*/
	
	/**
	 * Default constructor. Adds all default values.
	 * 
	 * @param defaultValues default property values
	 */
	public TypedProperties(Map<String, Object> defaultValues)
	{
		this(null, defaultValues);
	}
	
	/**
	 * Default constructor. Loads properties from properties file.
	 * 
	 * @param defaultValues default property values
	 * @param propFile file with new property values
	 */
	public TypedProperties(File propFile, Map<String, Object> defaultValues)
	{
		// The defaults are copied into a new map, so the caller's map is not modified. The
		// defaults decide which keys are known and the type each value is parsed to.
		this.values = new HashMap<String, Object>(defaultValues);
		if(null != propFile)
		{
			// load runs inside the constructor, so a subclass override of adjust is called before
			// the subclass's own fields are initialized.
			this.load(propFile);
		}
	}

	/*-- Protected methods. --------------------------------*/
	
	/**
	 * Loads properties from file. Properties keys are case sensitive.
	 * 
	 * @param propFile file with property values
	 * @throws IllegalArgumentException when a default value has an unsupported type
	 */
	protected final void load(File propFile)
	{
		if(null == propFile) throw new NullPointerException("file");
		if(false == propFile.exists())
		{
			LOG.traceInfo(LogModule.GLOBAL, "Properties file does not exist : " + propFile);
			return;
		}
		Properties P = new Properties();
		// The boolean result is ignored. A file that cannot be read leaves P empty or partly
		// filled, and the defaults stay in place.
		PropertiesIo.loadFromFile(propFile, P);
		// Parse properties and save it in members.
		Enumeration<?> en = P.propertyNames();
		while(en.hasMoreElements())
		{
			String key = (String)en.nextElement();
			// Keys absent from the defaults are only logged. A file cannot add new keys or change
			// the type of an existing one.
			Object dfltVal = this.values.get(key);
			if(null != dfltVal)
			{
				String strVal = P.getProperty(key);
				// Converts string value to given type.
				dfltVal = convertValue(strVal, dfltVal);
				// adjust may reject a value with IllegalArgumentException, which propagates out of
				// the constructor. If adjust returns null, the current value is kept.
				dfltVal = this.adjust(key, dfltVal);
				if(null != dfltVal) this.values.put(key, dfltVal);
			}
			else
			{
				LOG.traceWarn(LogModule.GLOBAL, "Unknown property "+key);
			}
		}
	}
	
	/**
	 * Adjusts property value. Default implementation does nothing.
	 * 
	 * @param key default property key
	 * @param value default value
	 * @return correct value - can be the same as passed in <code>value</code>
	 * 
	 * @throws IllegalArgumentException when input property value is a wrong one
	 */
	protected Object adjust(String key, Object value)
	{
		return value;
	}
	
	/*-- Property getters. ---------------------------------*/

	/**
	 * @see PropertyParser#parseChar(String)
	 */
	@Override
	public String parseChar(String key) throws IllegalArgumentException, ClassCastException
	{
		return (String)get(key,String.class);
	}

	/**
	 * @see PropertyParser#parseBoolean(String)
	 */
	@Override
	public boolean parseBoolean(String key) throws IllegalArgumentException, ClassCastException
	{
		return ((Boolean)get(key,Boolean.class)).booleanValue();
	}
	
	/**
	 * @see PropertyParser#parseByte(String)
	 */
	@Override
	public byte parseByte(String key) throws IllegalArgumentException, ClassCastException
	{
		return ((Byte)get(key,Byte.class)).byteValue();
	}

	/**
	 * @see PropertyParser#parseInt(String)
	 */
	@Override
	public int parseInt(String key) throws IllegalArgumentException, ClassCastException
	{
		return ((Integer)get(key,Integer.class)).intValue();
	}
	
	/**
	 * @see PropertyParser#parseLong(String)
	 */
	@Override
	public long parseLong(String key) throws IllegalArgumentException, ClassCastException
	{
		return ((Long)get(key,Long.class)).longValue();
	}

	/**
	 * @see PropertyParser#parseFile(String)
	 */
	@Override
	public File parseFile(String key) throws IllegalArgumentException, ClassCastException
	{
		return (File)get(key,File.class);
	}

	/**
	 * @see PropertyParser#parseUrl(String)
	 */
	@Override
	public URL parseUrl(String key) throws IllegalArgumentException, ClassCastException
	{
		return (URL)get(key,URL.class);
	}

	/**
	 * @see PropertyParser#parseUrls(String)
	 */
	@Override
	public URL[] parseUrls(String key) throws IllegalArgumentException, ClassCastException
	{
		return (URL[])get(key,URL[].class);
	}

	/**
	 * @see PropertyParser#parseDimension(String)
	 */
	@Override
	public Dimension parseDimension(String key) throws IllegalArgumentException, ClassCastException
	{
		return (Dimension)get(key,Dimension.class);
	}

	/**
	 * @see PropertyParser#parseStrings(String)
	 */
	@Override
	public String[] parseStrings(String key) throws IllegalArgumentException, ClassCastException
	{
		return (String[])get(key,String[].class);
	}
	
	/**
	 * @see PropertyParser#parsePictures(String)
	 */
	@Override
	public EIMTypePicture[] parsePictures(String key) throws IllegalArgumentException, ClassCastException
	{
		return (EIMTypePicture[])get(key,EIMTypePicture[].class);
	}
	
	/**
	 * @see PropertyParser#parseColor(String)
	 */
	@Override
	public Color parseColor(String key)
	{
		return (Color)get(key, Color.class);
	}
	
	/**
	 * @see PropertyParser#parsePattern(String)
	 */
	@Override
	public Pattern parsePattern(String key) throws IllegalArgumentException, ClassCastException
	{
		return (Pattern)get(key, Pattern.class);
	}

	private final Object get(String key, Class<?> coreClass) throws IllegalArgumentException
	{
		Object obj = this.values.get(key);
		if(null == obj) throw new IllegalArgumentException("Cannot find a property: "+key);
		// The class must match exactly, not through instanceof. A stored value whose class is a
		// subclass of the requested type therefore throws ClassCastException.
		if(false == obj.getClass().equals(coreClass))
		{
			throw new ClassCastException("Invalid type of property '"+key+"' expected='"+coreClass+"' real='"+obj.getClass()+'\'');
		}
		return obj;
	}
	
	/**
	 * Converts given value to equivalent type.
	 * 
	 * @param value value from properties map
	 * @param baseValue default value that is used to determine parsed value type 
	 * @return converted value (for parsing errors, value from parameter) 
	 * 
	 * @throws RuntimeException (unchecked) if <code>baseValue</code> has unsupported type
	 */
	private static final Object convertValue(String value, Object baseValue)
	{
		// When parsing fails, the error is logged and the default is returned, so a bad entry
		// silently keeps the previous value.
		Object ret = baseValue;
		if(null != value)
		{
			if(baseValue instanceof Integer)
			{
				try
				{
					ret = Integer.parseInt(value);
				}
				catch(NumberFormatException ex)
				{
					LOG.traceErr(LogModule.GLOBAL, "Cannot parse property: "+ex.toString());
				}
			}
			else if(baseValue instanceof Long)
			{
				try
				{
					ret = Long.parseLong(value);
				}
				catch(NumberFormatException ex)
				{
					LOG.traceErr(LogModule.GLOBAL, "Cannot parse property: "+ex.toString());
				}
			}
			else if(baseValue instanceof Boolean)
			{
				// Only well known Boolean values are accepted, anything else keeps the default.
				if(value.equalsIgnoreCase("false"))
				{
					// Only "true" and "false" are accepted, in any case. Values such as "yes" or
					// "1" keep the default.
					ret = Boolean.FALSE;
				}
				else if(value.equalsIgnoreCase("true"))
				{
					ret = Boolean.TRUE;
				}
			}
			else if(baseValue instanceof Byte)
			{
				try
				{
					// Byte values must lie in -128..127. For example, "200" fails and keeps the
					// default.
					ret = Byte.parseByte(value);
				}
				catch(NumberFormatException ex)
				{
					LOG.traceErr(LogModule.GLOBAL, "Cannot parse property: "+ex.toString());
				}
			}
			else if(baseValue instanceof File)
			{
				try
				{
					ret = new File(value);
				}
				catch(Throwable ex)
				{
					LOG.traceErr(LogModule.GLOBAL, "Cannot parse property: "+ex.toString());
				}
			}
			else if(baseValue instanceof URL)
			{
				try
				{
					ret = new URL(value);
				}
				catch(Throwable ex)
				{
					LOG.traceErr(LogModule.GLOBAL, "Cannot parse property: "+ex.toString());
				}
			}
			else if(baseValue instanceof URL[])
			{
				try
				{
					// Items are not trimmed, and one malformed item discards the whole list. An
					// empty value yields one empty item, which new URL rejects.
					String[] v = value.split(",");
					URL[] urls = new URL[v.length];
					for(int i = 0; i < v.length; ++i) urls[i] = new URL(v[i]);
					ret = urls;
				}
				catch(MalformedURLException ex)
				{
					LOG.traceErr(LogModule.GLOBAL, "Cannot parse property: "+value+": "+ex.toString());
				}
			}
			else if(baseValue instanceof Dimension)
			{
				try
				{
					String[] v = value.split(",");
					// For example, "640,480" gives 640x480. A value with a single part fails
					// through the array index and keeps the default, and parts after the second
					// are ignored.
					ret = new Dimension(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
				}
				catch(Throwable ex)
				{
					LOG.traceErr(LogModule.GLOBAL, "Cannot parse property '"+value+"': "+ex.toString());
				}
			}
			else if(baseValue instanceof String[])
			{
				// The default array's length is only a capacity hint. The parsed array may be
				// longer or shorter.
				String[] values = splitValues(value, ((String[])baseValue).length);
				if(null != values) ret = values;
			}
			else if(baseValue instanceof Color)
			{
				try
				{
					// Color.decode accepts the same number forms as Integer.decode.
					ret = Color.decode(value);
				}
				catch(Throwable ex)
				{
					LOG.traceErr(LogModule.GLOBAL, "Cannot parse property '"+value+"': "+ex.toString());
				}
			}
			else if(baseValue instanceof Pattern)
			{
				try
				{
					ret = Pattern.compile(value);
				}
				catch(Throwable ex)
				{
					LOG.traceErr(LogModule.GLOBAL, "Cannot parse property '"+value+"': "+ex.toString());
				}
			}
			else if(baseValue instanceof EIMTypePicture[])
			{
				final String[] values = splitValues(value, ((EIMTypePicture[])baseValue).length);
				if(null != values)
				{
					try
					{
						// If any item fails in fromFormat, the whole array is discarded and the
						// default is kept.
						final EIMTypePicture[] pics = new EIMTypePicture[values.length];
						for(int i = 0; i < values.length; ++i)
						{
							EIMTypePicture pic = EIMTypePicture.fromFormat(values[i]);
							pics[i] = pic;
						}
						ret = pics;
					}
					catch(Throwable ex)
					{
						LOG.traceErr(LogModule.GLOBAL, "Cannot parse property '"+value+"': "+ex.toString());
					}
				}
			}
			else if(baseValue instanceof String)
			{
				ret = value;
			}
			else
			{
                // A default of any other type is accepted by the constructor and only fails here,
                // once the file names its key.
                throw new IllegalArgumentException("Unsupported type: "+baseValue);
			}
		}
		return ret;
	}

	
	/**
	 * Converts CSV lines to separate strings. 
	 * 
	 * @param value comma separated text, items may be quoted
	 * @param inputLength just for size of generated <code>ArrayList</code>
	 * @return non-empty texts between separators, or the whole <code>value</code> when there is none
	 */
	public static final String[] splitValues(String value, int inputLength)
	{
		// For example, a,"b,c",,d gives "a", "b,c" and "d". Quotes protect commas inside an item,
		// and empty items are dropped.
		final Matcher matcher = CSV_PATTERN.matcher(value);
		final List<String> ret = new ArrayList<String>(inputLength > 0 ? inputLength : 4);
		while(matcher.find())
		{
			final String v2 = matcher.group(2);
			final String v4 = matcher.group(4);
			// Exactly one alternative matches, so one of the two groups is null and the other
			// holds the item.
			final String val = (null != v4) ? v4 : v2;
			if(val.length() > 0) ret.add(val);
		}
		// When no non-empty item is found, the whole input comes back as a single item. For
		// example, ",," gives {",,"}.
		return (ret.size() > 0) ? ret.toArray(new String[ret.size()]) : new String[]{value};
	}
	
	/*-- Override methods. ---------------------------------*/

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString()
	{
		return DbgEx.toString(null, this.values, 0);
	}
}
