package com.zalrelix.commonutil.data.property;

import com.zalrelix.commonutil.codec.json.JsonArray;
import com.zalrelix.commonutil.codec.json.JsonBoolean;
import com.zalrelix.commonutil.codec.json.JsonNode;
import com.zalrelix.commonutil.codec.json.JsonNumber;
import com.zalrelix.commonutil.codec.json.JsonObject;
import com.zalrelix.commonutil.codec.json.JsonPrimitive;
import com.zalrelix.commonutil.codec.json.JsonString;
import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.dev.CommonUtilLog;
import com.zalrelix.commonutil.lang.date.DateFormatUtil;
import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.commonutil.media.image.ImageFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * <p>
 * Basic functionalities for properties configuration codecs.
 * </p>
 */
public abstract class CodecProperties<K extends Object> {

  /** Pre-configured logger. */
  private static final ILogger LOGGER = CommonUtilLog.getLogger();

  /** Tag for log events. */
  private static final String LOG_TAG = "Prop"; //$NON-NLS-1$


  // ###################################################
  // ### Internal tools.
  // ###################################################

  /** List of date formats supported by this property management functionality. */
  private static final List<String> DATE_FORMATS;

  static {
    // Order matters: encodeToStr always writes dates with the first pattern, so moving another
    // entry to the top changes the stored format. The whole list is passed to DateFormatUtil.parse
    // when decoding.
    DATE_FORMATS = new ArrayList<>(5);
    DATE_FORMATS.add("yyyy.MM.dd HH:mm:ss:SSS z"); //$NON-NLS-1$
    DATE_FORMATS.add("dd.MM.yyyy HH:mm:ss:SSS z"); //$NON-NLS-1$
    DATE_FORMATS.add("EEE, dd MMM yyyy HH:mm:ss z"); //$NON-NLS-1$
    DATE_FORMATS.add("EEEE, dd-MMM-yy HH:mm:ss z"); //$NON-NLS-1$
    DATE_FORMATS.add("yyyyMMdd_HHmmssSSS"); //$NON-NLS-1$
  }


  /**
   * <p>
   * Key path builder.
   * </p>
   */
  private static class KeyPath {

    /** Separator. */
    private final String sep;

    /** path segments. */
    private final List<String> segs;


    /**
     * <p>
     * Constructor.
     * </p>
     *
     * @param separatorPath
     *          separator
     */
    public KeyPath(final String separatorPath) {
      // The separator is inserted literally between segments by join. It is not treated as a
      // pattern here.
      this.sep = separatorPath;
      this.segs = new LinkedList<>();
    } // KeyPath()


    /**
     * <p>
     * Push a segment in path.
     * </p>
     *
     * @param pathSeg
     *          segment to push
     */
    void push(final String pathSeg) {
      // Segments form a stack: push appends at the tail and pop removes the tail, so each nested
      // level must pop exactly what it pushed.
      this.segs.add(pathSeg);
    } // push()


    /**
     * <p>
     * Pop a segment in path.
     * </p>
     *
     * @return segment
     */
    String pop() {
      // On an empty path, LinkedList.remove(-1) throws IndexOutOfBoundsException rather than
      // returning null.
      return (this.segs.remove(this.segs.size() - 1));
    } // pop()


    /**
     * <p>
     * Build key path string.
     * </p>
     *
     * @return key path
     */
    public String join() {

      // Allocate state
      // - initial capacity assumes 16 characters per segment
      int segsNb = this.segs.size();
      // Requires at least one segment, since with none segs.get(-1) below throws. Example:
      // segments ui, window and width with separator "." give "ui.window.width". The capacity for
      // three segments is 48, which is only a sizing hint.
      StringBuilder buffer = new StringBuilder(segsNb * 16);

      // Loop on path elements
      for (int i = 0; i < (segsNb - 1); i++) {
        buffer.append(this.segs.get(i)).append(this.sep);
      } // for(segs)

      // Process last element
      buffer.append(this.segs.get(segsNb - 1));

      // Build path string
      return (buffer.toString());
    } // join()

  } // KeyPath


  // ###################################################
  // ### APIs.
  // ###################################################

  /* ################# Component-specific methods ################# */

  /**
   * <p>
   * Convert key to string form.
   * </p>
   *
   * @param key
   *          key value
   * @return equivalent key in string form
   */
  protected abstract String keyToStr(final K key);


  /**
   * <p>
   * Convert key to object form.
   * </p>
   *
   * <p>
   * This function returns {@code null} if the specified key string is invalid.
   * </p>
   *
   * @param strKey
   *          key string
   * @return equivalent key in object form
   */
  protected abstract K strToKey(final String strKey);


  /**
   * <p>
   * Value decoding method.
   * </p>
   *
   * <p>
   * This function tries to decode a property value in string format into an object. The expected property type is inferred from the default value, whose
   * reference is passed in parameter.
   * </p>
   *
   * @param valueStr
   *          property value in string format
   * @param defaultValue
   *          typed default value
   * @return decoded property value
   */
  protected Object decodeFromStr(final String valueStr, final Object defaultValue) {

    // Initialize state
    Object decodedValue = defaultValue;

    // Parse string in accordance to the expected type
    try {

      // The branch is chosen from the runtime class of defaultValue, which acts as the type
      // template. A String default passes valueStr through unchanged. A failed parse returns
      // defaultValue, and null is returned only when the type has no branch.
      if (defaultValue instanceof String) {
        // String
        decodedValue = valueStr;

      } else if (defaultValue instanceof Boolean) {
        // Boolean
        if (valueStr.equalsIgnoreCase("false")) { //$NON-NLS-1$
          // Only "true" or "false", in any letter case, are accepted. Any other text, such as
          // "yes" or "1", keeps the default without a log entry.
          decodedValue = Boolean.FALSE;
        } else if (valueStr.equalsIgnoreCase("true")) { //$NON-NLS-1$
          decodedValue = Boolean.TRUE;
        }

      } else if (defaultValue instanceof Byte) {
        // Byte
        decodedValue = Byte.parseByte(valueStr);

      } else if (defaultValue instanceof Integer) {
        // Integer
        decodedValue = Integer.parseInt(valueStr);

      } else if (defaultValue instanceof Long) {
        // Long
        decodedValue = Long.parseLong(valueStr);

      } else if (defaultValue instanceof Float) {
        // Float
        decodedValue = Float.parseFloat(valueStr);

      } else if (defaultValue instanceof Double) {
        // Double
        decodedValue = Double.parseDouble(valueStr);

      } else if (defaultValue instanceof File) {
        // File
        decodedValue = new File(valueStr);

      } else if (defaultValue instanceof URL) {
        // URL
        decodedValue = new URL(valueStr);

      } else if (defaultValue instanceof Dimension) {
        // Dimension
        String[] elements = valueStr.split(","); //$NON-NLS-1$
        // Expects "width,height", e.g. "640,480", which is the shape encodeToStr writes. A single
        // element throws ArrayIndexOutOfBoundsException, which is caught below. Extra elements are
        // ignored.
        decodedValue = new Dimension(Integer.parseInt(elements[0]), Integer.parseInt(elements[1]));

      } else if (defaultValue instanceof Rectangle) {
        // Rectangle
        String[] elements = valueStr.split(","); //$NON-NLS-1$
        // Expects "x,y,width,height", e.g. "10,20,300,200". Integer.parseInt rejects surrounding
        // spaces, so "10, 20,300,200" falls back to the default.
        decodedValue = new Rectangle(Integer.parseInt(elements[0]), Integer.parseInt(elements[1]), Integer.parseInt(elements[2]), Integer.parseInt(elements[3]));

      } else if (defaultValue instanceof Color) {
        // Color
        decodedValue = StringCodecUtil.parseColor(valueStr, (Color) defaultValue);

      } else if (defaultValue instanceof ImageFormat) {
        // Image format
        decodedValue = ImageFormat.fromFormat(valueStr);

      } else if (defaultValue instanceof Pattern) {
        // Regex
        decodedValue = Pattern.compile(valueStr);

      } else if (defaultValue instanceof Date) {
        // Date
        decodedValue = DateFormatUtil.parse(valueStr, DATE_FORMATS);

      } else if (defaultValue instanceof InetAddress) {
        // IP address
        decodedValue = InetAddress.getByName(valueStr);

      } else if (defaultValue instanceof String[]) {
        // String array
        String[] elements = PropertyUtil.splitCsv(valueStr, ((String[]) defaultValue).length);
        // A null split result keeps the default array.
        if (null != elements) {
          decodedValue = elements;
        }

      } else if (defaultValue instanceof byte[]) {
        // Byte array
        String[] elements = PropertyUtil.splitCsv(valueStr, valueStr.length() / 2);
        if (null != elements) {
          // Bytes are read as signed decimals in -128..127, matching what encodeToStr writes (e.g.
          // -1, not 255). One bad element throws, so the whole default array is kept and never a
          // partly filled one.
          byte[] ary = new byte[elements.length];
          for (int i = 0; i < elements.length; i++) {
            ary[i] = Byte.parseByte(elements[i]);
          } // for(i)
          decodedValue = ary;
        }

      } else if (defaultValue instanceof int[]) {
        // Integer array
        String[] elements = PropertyUtil.splitCsv(valueStr, valueStr.length() / 4);
        // This follows the same all-or-nothing rule as the byte branch: ary reaches decodedValue
        // only after every element has parsed.
        if (null != elements) {
          int[] ary = new int[elements.length];
          for (int i = 0; i < elements.length; i++) {
            ary[i] = Integer.parseInt(elements[i]);
          } // for(i)
          decodedValue = ary;
        }

      } else if (defaultValue instanceof long[]) {
        // Long array
        String[] elements = PropertyUtil.splitCsv(valueStr, valueStr.length() / 4);
        if (null != elements) {
          long[] ary = new long[elements.length];
          for (int i = 0; i < elements.length; i++) {
            ary[i] = Long.parseLong(elements[i]);
          } // for(i)
          decodedValue = ary;
        }

      } else if (defaultValue instanceof float[]) {
        // Float array
        String[] elements = PropertyUtil.splitCsv(valueStr, valueStr.length() / 4);
        if (null != elements) {
          float[] ary = new float[elements.length];
          for (int i = 0; i < elements.length; i++) {
            ary[i] = Float.parseFloat(elements[i]);
          } // for(i)
          decodedValue = ary;
        }

      } else if (defaultValue instanceof double[]) {
        // Double array
        String[] elements = PropertyUtil.splitCsv(valueStr, valueStr.length() / 4);
        if (null != elements) {
          double[] ary = new double[elements.length];
          for (int i = 0; i < elements.length; i++) {
            ary[i] = Double.parseDouble(elements[i]);
          } // for(i)
          decodedValue = ary;
        }

      } else {
        // <Other type> -> Not decoded
        decodedValue = null;
      } // if

    } catch (Exception e) {
      // Checked and unchecked failures are caught alike, e.g. NumberFormatException,
      // MalformedURLException, PatternSyntaxException, or UnknownHostException from
      // InetAddress.getByName, which may query DNS. decodedValue is only overwritten after a
      // successful parse, so it still holds the default here.
      LOGGER.traceErr(LOG_TAG, "Cannot parse property '" + valueStr + "': " + e.toString());
      // WARNING: no exception is raised, the default value is returned instead
    } // try

    // Return decoded value
    return (decodedValue);
  } // decodeFromStr()


  /**
   * <p>
   * Value encoding method.
   * </p>
   *
   * <p>
   * Overriding implementations MUST invoke this parent implementation in case of value type which is not supported at component level.
   * </p>
   *
   * @param value
   *          property value
   * @return encoded property value
   */
  protected String encodeToStr(final Object value) {

    // Declare state
    String valueStr = null;

    // Convert property to string
    if (value instanceof String) {
      // String
      valueStr = (String) value;

    } else if ((value instanceof Boolean) || (value instanceof Number)) {
      // Numeric or boolean
      valueStr = String.valueOf(value);

    } else if (value instanceof File) {
      // File
      valueStr = ((File) value).getPath();

    } else if (value instanceof URL) {
      // URL
      valueStr = ((URL) value).toExternalForm();

    } else if (value instanceof Dimension) {
      // Dimension
      Dimension dimension = (Dimension) value;
      // A 640x480 dimension is written as "640,480". decodeFromStr splits on the same comma.
      valueStr = "" + dimension.width + ',' + dimension.height; //$NON-NLS-1$

    } else if (value instanceof Rectangle) {
      // Rectangle
      Rectangle rect = (Rectangle) value;
      // This is the field order the Rectangle constructor takes when decoding: x, y, width,
      // height.
      valueStr = "" + rect.x + ',' + rect.y + ',' + rect.width + ',' + rect.height; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    } else if (value instanceof Color) {
      // Color
      Color clr = (Color) value;
      // %H prints Integer.hashCode in upper-case hex, which for an Integer is the value itself, so
      // the alpha byte is kept. Opaque red (ARGB 0xFFFF0000) becomes "0xFFFF0000" and opaque blue
      // becomes "0xFF0000FF".
      valueStr = String.format("0x%H", Integer.valueOf(clr.getRGB())); //$NON-NLS-1$

    } else if (value instanceof ImageFormat) {
      // Image format
      valueStr = ((ImageFormat) value).getFormat();

    } else if (value instanceof Pattern) {
      // Regex (=> external type)
      valueStr = ((Pattern) value).pattern();

    } else if (value instanceof Date) {
      // Date
      valueStr = DateFormatUtil.formatDate(((Date) value), DATE_FORMATS.get(0));

    } else if (value instanceof InetAddress) {
      // IP address
      valueStr = ((InetAddress) value).getHostAddress();

    } else if (value instanceof String[]) {
      // String array
      String[] ary = (String[]) value;
      // An empty array encodes to "" rather than null, so it can still be stored in a Properties
      // object. Elements are joined with "," and not quoted, so {"a","b"} becomes "a,b".
      if (ary.length == 0) {
        // Empty array
        return ("");
      } // if

      // Export property value in string form
      StringBuilder buffer = new StringBuilder();
      buffer.append(ary[0]);
      for (int i = 1; i < ary.length; i++) {
        buffer.append(","); //$NON-NLS-1$
        buffer.append(ary[i]);
      } // for(i)
      valueStr = buffer.toString();

    } else if (value instanceof byte[]) {
      // Byte array
      byte[] ary = (byte[]) value;
      if (ary.length == 0) {
        // Empty array
        return ("");
      } // if

      // Export property value in string form
      StringBuilder buffer = new StringBuilder();
      // Each byte is written as a signed decimal: {-1, 16} becomes "-1,16", which Byte.parseByte
      // reads back.
      buffer.append(ary[0]);
      for (int i = 1; i < ary.length; i++) {
        buffer.append(","); //$NON-NLS-1$
        buffer.append(ary[i]);
      } // for(i)
      valueStr = buffer.toString();

    } else if (value instanceof int[]) {
      // Integer array
      int[] ary = (int[]) value;
      if (ary.length == 0) {
        // Empty array
        return ("");
      } // if

      // Export property value in string form
      StringBuilder buffer = new StringBuilder();
      buffer.append(ary[0]);
      for (int i = 1; i < ary.length; i++) {
        buffer.append(","); //$NON-NLS-1$
        buffer.append(ary[i]);
      } // for(i)
      valueStr = buffer.toString();

    } else if (value instanceof long[]) {
      // Long array
      long[] ary = (long[]) value;
      if (ary.length == 0) {
        // Empty array
        return ("");
      } // if

      // Export property value in string form
      StringBuilder buffer = new StringBuilder();
      buffer.append(ary[0]);
      for (int i = 1; i < ary.length; i++) {
        buffer.append(","); //$NON-NLS-1$
        buffer.append(ary[i]);
      } // for(i)
      valueStr = buffer.toString();

    } else if (value instanceof float[]) {
      // Float array
      float[] ary = (float[]) value;
      if (ary.length == 0) {
        // Empty array
        return ("");
      } // if

      // Export property value in string form
      StringBuilder buffer = new StringBuilder();
      // This is Float.toString output, e.g. 1.5f gives "1.5" and 1e10f gives "1.0E10".
      // Float.parseFloat reads both back.
      buffer.append(ary[0]);
      for (int i = 1; i < ary.length; i++) {
        buffer.append(","); //$NON-NLS-1$
        buffer.append(ary[i]);
      } // for(i)
      valueStr = buffer.toString();

    } else if (value instanceof double[]) {
      // Double array
      double[] ary = (double[]) value;
      if (ary.length == 0) {
        // Empty array
        return ("");
      } // if

      // Export property value in string form
      StringBuilder buffer = new StringBuilder();
      buffer.append(ary[0]);
      for (int i = 1; i < ary.length; i++) {
        buffer.append(","); //$NON-NLS-1$
        buffer.append(ary[i]);
      } // for(i)
      valueStr = buffer.toString();
    } // if

    // Return conversion result
    return (valueStr);
  } // encodeToStr()


  /**
   * <p>
   * Perform checking on property value.
   * </p>
   *
   * <p>
   * This implementation returns the value unchanged. Overriding implementations MUST invoke it at later step of property validation.
   * </p>
   *
   * @param key
   *          property key
   * @param propValue
   *          property value
   * @return validated property value
   */
  protected Object validateProp(final K key, final Object propValue) {
    // No check at this level
    return (propValue);
  } // validateProp()


  /* ################# Generic methods ################# */

  /**
   * <p>
   * Create and load properties from property file.
   * </p>
   *
   * @param propertiesDef
   *          default properties
   * @param filePath
   *          file path
   * @return properties
   * @throws NullPointerException
   *           invalid parameter
   * @throws IOException
   *           invalid parameter
   */
  public final PropertiesObl<K> loadFromFile(final IPropertiesObl<K> propertiesDef, final File filePath) throws NullPointerException, IOException {

    // Check API state
    if (null == propertiesDef) {
      throw new NullPointerException("propertiesDef");
    } // if

    // Load properties from file
    Properties properties = new Properties();
    PropertyUtil.loadFile(filePath, properties);

    // Convert properties
    return (convertFromProperties(propertiesDef, properties));
  } // loadFromFile()


  /**
   * <p>
   * Create and load properties from property string.
   * </p>
   *
   * @param propertiesDef
   *          default properties
   * @param propStr
   *          property string
   * @return properties
   * @throws NullPointerException
   *           invalid parameter
   * @throws IOException
   *           invalid parameter
   */
  public final PropertiesObl<K> loadFromString(final IPropertiesObl<K> propertiesDef, final String propStr) throws NullPointerException, IOException {

    // Check API state
    if (null == propertiesDef) {
      throw new NullPointerException("propertiesDef");
    } // if

    // Load properties from string
    Properties properties = new Properties();
    PropertyUtil.loadString(propStr, properties);

    // Convert properties
    return (convertFromProperties(propertiesDef, properties));
  } // loadFromString()


  /**
   * <p>
   * Create and load properties from property input stream.
   * </p>
   *
   * @param propertiesDef
   *          default properties
   * @param is
   *          input stream
   * @return properties
   * @throws NullPointerException
   *           invalid parameter
   * @throws IOException
   *           invalid parameter
   */
  public final PropertiesObl<K> loadFromStream(final IPropertiesObl<K> propertiesDef, final InputStream is) throws NullPointerException, IOException {

    // Check API state
    if (null == propertiesDef) {
      throw new NullPointerException("propertiesDef");
    } // if
    // The stream is read but not closed here. Closing it stays with the caller.
    if (null == is) {
      throw new NullPointerException("is");
    } // if

    // Load properties from stream
    Properties properties = new Properties();
    properties.load(is);

    // Convert properties
    return (convertFromProperties(propertiesDef, properties));
  } // loadFromStream()


  /**
   * <p>
   * Convert properties from {@link Properties} representation.
   * </p>
   *
   * <p>
   * The default properties defined by the passed {@link IPropertiesObl}, whose property values are used to determine the expected data type of those
   * properties, are overloaded by the properties specified in {@link Properties}.
   * </p>
   *
   * <p>
   * Any property which is specified in {@link Properties} but not in <code>propertiesDef</code> is ignored.
   * </p>
   *
   * @param propertiesDef
   *          default properties
   * @param properties
   *          properties defined in {@link Properties} format
   * @return properties
   * @throws IllegalStateException
   *           default property is not correctly defined
   * @throws IllegalArgumentException
   *           property value cannot be parsed correctly
   * @throws NullPointerException
   *           invalid parameter
   */
  public PropertiesObl<K> convertFromProperties(final IPropertiesObl<K> propertiesDef, final Properties properties) {

    // Decode properties in string form
    Set<K> listKey = propertiesDef.getListKey();
    // Only keys declared in propertiesDef are looked up. Extra entries in properties are ignored,
    // and missing ones take their default.
    Map<K, Object> mapProp = new HashMap<>(listKey.size());
    for (K key : listKey) {

      // Check API state
      // - value should not be null!!!
      Object defaultValue = propertiesDef.getProp(key, Object.class);
      // The default value doubles as the type template for decodeFromStr, so every declared key
      // needs a non-null default.
      if (null == defaultValue) {
        throw new IllegalStateException("Unknown or null property " + key);
      } // if

      // Check if property value is found
      String valueStr = properties.getProperty(keyToStr(key));
      Object value;
      if (null != valueStr) {
        // Base value decoding
        value = decodeFromStr(valueStr, defaultValue);
        // A null here means the default's class has no decoding branch. Parse failures never reach
        // this check, because decodeFromStr then returns the default.
        if (null == value) {
          throw new IllegalArgumentException("Unsupported type: " + defaultValue.getClass());
        } // if
      } else {
        // Use default value
        value = defaultValue;
      } // if

      // Check value
      value = validateProp(key, value);
      // validateProp sees defaults as well as decoded values. Returning null drops the key from
      // the result instead of failing.
      if (null != value) {
        mapProp.put(key, value);
      } // if
    } // for(key)

    // Build set of properties
    return (new PropertiesObl<>(this, mapProp));
  } // convertFromProperties()


  /**
   * <p>
   * Save properties to property file.
   * </p>
   *
   * @param properties
   *          properties
   * @param filePath
   *          file path
   * @param comment
   *          comment
   * @throws NullPointerException
   *           invalid parameter
   * @throws IOException
   *           invalid parameter
   */
  public final void saveProperties(IPropertiesObl<K> properties, File filePath, String comment) throws NullPointerException, IOException {

    // Convert property values to string form
    Properties fileProps = new Properties();
    for (K key : properties.getListKey()) {

      // Encode property value
      Object valueObj = properties.getProp(key, Object.class);
      // encodeToStr returns null for a null value or an unsupported type. Properties rejects null
      // values with NullPointerException, so such a property stops the save.
      String valueStr = encodeToStr(valueObj);
      fileProps.setProperty(keyToStr(key), valueStr);
    } // for(key)

    // Save properties to file
    PropertyUtil.storeFile(fileProps, filePath, comment);
  } // saveProperties()


  /**
   * <p>
   * Encode properties to JSON representation.
   * </p>
   *
   * @param properties
   *          properties
   * @param parent
   *          group of properties in JSON format
   * @param separator
   *          separator used to structure hierarchical property keys
   */
  public void encodeToJson(final IPropertiesObl<K> properties, final JsonObject parent, final String separator) {

    // Process properties
    for (K key : properties.getListKey()) {

      // Initialize state
      JsonObject propNode = parent;

      // Split key into its elements
      String[] keyTab = keyToStr(key).split(Pattern.quote(separator));

      // Determine node associated to property, in function of leading key elements
      for (int i = 0; i < (keyTab.length - 1); i++) {
        // The separator is taken literally, as decodeFromJson joins with it. Trailing empty
        // elements are dropped. Every element but the last names a nested object.
        String childName = keyTab[i];
        JsonObject childObj = propNode.getObjectOpt(childName);

        // Reusing an existing child keeps keys with a common prefix together, so "ui.width" and
        // "ui.height" both land under one "ui" object.
        if (null == childObj) {
          propNode = propNode.addObject(childName);

        } else {
          propNode = childObj;
        } // if
      } // for(i)

      // The last element is the member name inside the innermost object, e.g. "width" for
      // "ui.window.width".
      String propName = keyTab[(keyTab.length - 1)];
      // Boolean, Number, String and the primitive arrays map to native JSON types. File, URL,
      // Color and the other extended types are written as strings through encodeToStr, which
      // convertPrimitive reverses through decodeFromStr. Other types, including null, are logged
      // and left out.
      Object propValue = properties.getProp(key, Object.class);

      // Encode property value
      if (propValue instanceof Boolean) {
        // Boolean
        propNode.addBool(propName, ((Boolean) propValue));

      } else if (propValue instanceof Number) {
        // Number
        propNode.addNumber(propName, ((Number) propValue));

      } else if (propValue instanceof String) {
        // Primitive
        propNode.addString(propName, ((String) propValue));

      } else if (propValue instanceof String[]) {
        // String array
        String[] ary = (String[]) propValue;
        JsonArray array = propNode.addArray(propName);
        for (String elem : ary) {
          array.addString(elem);
        } // for(elem)

      } else if (propValue instanceof byte[]) {
        // Byte array
        byte[] ary = (byte[]) propValue;
        JsonArray array = propNode.addArray(propName);
        for (byte elem : ary) {
          array.addNumber(elem);
        } // for(elem)

      } else if (propValue instanceof int[]) {
        // Integer array
        int[] ary = (int[]) propValue;
        JsonArray array = propNode.addArray(propName);
        for (int elem : ary) {
          array.addNumber(elem);
        } // for(elem)

      } else if (propValue instanceof long[]) {
        // Long array
        long[] ary = (long[]) propValue;
        JsonArray array = propNode.addArray(propName);
        for (long elem : ary) {
          array.addNumber(elem);
        } // for(elem)

      } else if (propValue instanceof float[]) {
        // Float array
        float[] ary = (float[]) propValue;
        JsonArray array = propNode.addArray(propName);
        for (float elem : ary) {
          array.addNumber(elem);
        } // for(elem)

      } else if (propValue instanceof double[]) {
        // Double array
        double[] ary = (double[]) propValue;
        JsonArray array = propNode.addArray(propName);
        for (double elem : ary) {
          array.addNumber(elem);
        } // for(elem)

      } else if ((propValue instanceof File) ||
        (propValue instanceof URL) ||
        (propValue instanceof Dimension) ||
        (propValue instanceof Rectangle) ||
        (propValue instanceof Color) ||
        (propValue instanceof ImageFormat) ||
        (propValue instanceof Pattern) ||
        (propValue instanceof Date) ||
        (propValue instanceof InetAddress)) {
        // Encode extended primitives in string format
        propNode.addString(propName, encodeToStr(propValue));

      } else {
        // Unsupported type
        LOGGER.traceErr(LOG_TAG, "Unexpected value type: " + propValue);
      } // if
    } // for(properties)
  } // encodeToJson()


  /**
   * <p>
   * Convert JSON primitive to Java object.
   * </p>
   *
   * @param jsonPropValue
   *          JSON primitive property value
   * @param defaultValue
   *          default value
   * @return Java object containing property value
   */
  private final Object convertPrimitive(JsonPrimitive<?> jsonPropValue, Object defaultValue) {
    // The default is returned whenever the JSON type does not fit, e.g. a JSON number for a String
    // property or true for an Integer property. A JSON string goes through decodeFromStr, so "42"
    // fills an Integer property and a parse failure keeps the default.
    Object propValue = defaultValue;

    if (jsonPropValue instanceof JsonNumber) {
      // Decode number according to the default value type
      if (defaultValue instanceof Integer) {
        propValue = ((JsonNumber) jsonPropValue).getAsInt();
      } else if (defaultValue instanceof Byte) {
        propValue = ((JsonNumber) jsonPropValue).getAsByte();
      } else if (defaultValue instanceof Long) {
        propValue = ((JsonNumber) jsonPropValue).getAsLong();
      } else if (defaultValue instanceof Float) {
        propValue = ((JsonNumber) jsonPropValue).getAsFloat();
      } else if (defaultValue instanceof Double) {
        propValue = ((JsonNumber) jsonPropValue).getAsDouble();
      } // if

    } else if (jsonPropValue instanceof JsonString) {
      // Decode string to target elementary type
      propValue = decodeFromStr(((JsonString) jsonPropValue).getValue(), defaultValue);

    } else if (jsonPropValue instanceof JsonBoolean) {
      // Only applied if the default value is a boolean
      if (defaultValue instanceof Boolean) {
        propValue = ((JsonBoolean) jsonPropValue).getValue();
      } // if
    } // if

    // Return encoded property value
    return (propValue);
  } // convertPrimitive()


  /**
   * <p>
   * Convert JSON array to Java object.
   * </p>
   *
   * @param jsonPropValue
   *          JSON array property value
   * @param defaultValue
   *          default value
   * @return Java object containing property value
   */
  private final Object convertArray(JsonArray jsonPropValue, Object defaultValue) {
    Object propValue = defaultValue;

    // Decode array in accordance with the default value type
    Collection<JsonNode> jsonValues = jsonPropValue.getListChildren();
    // String arrays are lenient and numeric arrays strict. In ["a", 1, "b"] for a String[]
    // default, the 1 is skipped, giving {"a","b"}. A single non-number in a numeric array returns
    // the whole default instead.
    int n = jsonValues.size();
    if (defaultValue instanceof String[]) {
      // String array
      Collection<String> strings = new ArrayList<>(n);
      for (JsonNode node : jsonValues) {
        if (node instanceof JsonString) {
          strings.add(((JsonString) node).getValue());

        } else {
          // Unknown array node
          LOGGER.traceWarn(LOG_TAG, "Unknown array node: " + node);
        } // if
      } // for(node)

      // Copy string items
      String[] ary = new String[strings.size()];
      // An array of exactly strings.size() is filled and returned as is by toArray.
      propValue = strings.toArray(ary);

    } else if (defaultValue instanceof byte[]) {
      // Byte array
      byte[] ary = new byte[n];
      // i only advances on numbers and any other node returns early, so ary is completely filled
      // when the loop ends.
      int i = 0;
      for (JsonNode node : jsonValues) {
        if (node instanceof JsonNumber) {
          ary[i] = ((JsonNumber) node).getAsByte();
          i++;

        } else {
          // Unknown array node
          LOGGER.traceWarn(LOG_TAG, "Unknown array node: " + node);
          return (defaultValue);
        } // if
      } // for(node)
      propValue = ary;

    } else if (defaultValue instanceof int[]) {
      // Integer array
      int[] ary = new int[n];
      int i = 0;
      for (JsonNode node : jsonValues) {
        if (node instanceof JsonNumber) {
          ary[i] = ((JsonNumber) node).getAsInt();
          i++;

        } else {
          // Unknown array node
          LOGGER.traceWarn(LOG_TAG, "Unknown array node: " + node);
          return (defaultValue);
        } // if
      } // for(node)
      propValue = ary;

    } else if (defaultValue instanceof long[]) {
      // Long array
      long[] ary = new long[n];
      int i = 0;
      for (JsonNode node : jsonValues) {
        if (node instanceof JsonNumber) {
          ary[i] = ((JsonNumber) node).getAsLong();
          i++;

        } else {
          // Unknown array node
          LOGGER.traceWarn(LOG_TAG, "Unknown array node: " + node);
          return (defaultValue);
        } // if
      } // for(node)
      propValue = ary;

    } else if (defaultValue instanceof float[]) {
      // Float array
      float[] ary = new float[n];
      int i = 0;
      for (JsonNode node : jsonValues) {
        if (node instanceof JsonNumber) {
          ary[i] = ((JsonNumber) node).getAsFloat();
          i++;

        } else {
          // Unknown array node
          LOGGER.traceWarn(LOG_TAG, "Unknown array node: " + node);
          return (defaultValue);
        } // if
      } // for(node)
      propValue = ary;

    } else if (defaultValue instanceof double[]) {
      // Double array
      double[] ary = new double[n];
      int i = 0;
      for (JsonNode node : jsonValues) {
        if (node instanceof JsonNumber) {
          ary[i] = ((JsonNumber) node).getAsDouble();
          i++;

        } else {
          // Unknown array node
          LOGGER.traceWarn(LOG_TAG, "Unknown array node: " + node);
          return (defaultValue);
        } // if
      } // for(node)
      propValue = ary;
    } // if

    // Return encoded property value
    return (propValue);
  } // convertArray()


  /**
   * <p>
   * Convert properties from JSON format.
   * </p>
   *
   * <p>
   * The default properties defined by the passed {@link IPropertiesObl}, whose property values are used to determine the expected data type of those
   * properties, are overloaded by the properties specified in JSON format.
   * </p>
   *
   * <p>
   * Any property which is specified in JSON format but not in <code>propertiesDef</code> is ignored.
   * </p>
   *
   * @param jsonProperties
   *          properties in JSON format
   * @param propertiesDef
   *          default properties
   * @param separator
   *          separator used to structure hierarchical property keys
   * @return properties
   */
  public final PropertiesObl<K> decodeFromJson(JsonObject jsonProperties, IPropertiesObl<K> propertiesDef, String separator) {

    // Allocate state
    HashMap<K, Object> mapProp = new HashMap<>();
    // Only properties present in the JSON reach mapProp. The defaults serve only as type templates
    // and are not copied into the result, and validateProp is not called. This one KeyPath is
    // shared by every recursion level.
    KeyPath keyPath = new KeyPath(separator);

    // Decode properties in JSON object form
    decodeObject(jsonProperties, mapProp, propertiesDef, keyPath);

    // Set properties
    return (new PropertiesObl<K>(this, mapProp));
  } // decodeFromJson()


  /**
   * <p>
   * Decode properties from JSON object to property map.
   * </p>
   *
   * @param jsonObject
   *          JSON object
   * @param mapProps
   *          property map
   * @param propertiesDef
   *          default properties
   * @param keyPath
   *          values path
   */
  private final void decodeObject(JsonObject jsonObject, Map<K, Object> mapProps, IPropertiesObl propertiesDef, KeyPath keyPath) {

    // Process child nodes of the passed JSON object
    for (JsonNode node : jsonObject.getListChildren()) {

      // Concatenate the name of the parent node in the parse path
      String nodeName = node.getName();
      // Named children extend the path, so a member "width" inside object "ui" yields the key "ui"
      // + separator + "width".
      if (null != nodeName) {
        keyPath.push(nodeName);
      } // if

      // Switch in accordance with the node type
      if (node instanceof JsonObject) {
        // Object
        // NOTE: let's scan the object
        decodeObject((JsonObject) node, mapProps, propertiesDef, keyPath);

      } else {
        // Try to decode property key
        K propKey = strToKey(keyPath.join());
        // strToKey returns null for a path the subclass does not recognise. Such nodes are logged
        // and skipped.
        if (null != propKey) {
          // Valid property key
          if (node instanceof JsonPrimitive<?>) {
            // Primitive property (BOOLEAN, STRING, NUMBER)
            Object propValue = propertiesDef.getProp(propKey, Object.class);
            // The declared default gives the expected type. A key with no declared value is
            // skipped, because there is nothing to convert against.
            if (null != propValue) {
              // Convert property value
              propValue = convertPrimitive((JsonPrimitive<?>) node, propValue);
              // The converted value is stored as is. It can be null when the default's class has
              // no string decoder.
              mapProps.put(propKey, propValue);

            } else {
              // Unknown property
              LOGGER.traceWarn(LOG_TAG, "Unknown property: " + propKey);
            } // if

          } else if (node instanceof JsonArray) {
            // Array (STRING, NUMBER)
            JsonArray jsonArray = (JsonArray) node;
            Object propValue = propertiesDef.getProp(propKey, Object.class);
            if (null != propValue) {
              // Convert property value
              propValue = convertArray(jsonArray, propValue);
              mapProps.put(propKey, propValue);

            } else {
              // Unknown property
              LOGGER.traceWarn(LOG_TAG, "Unknown property: " + propKey);
            } // if

          } else {
            // Unknown node type
            LOGGER.traceWarn(LOG_TAG, "Unknown node type: " + node);
          } // if

        } else {
          // Unknown property
          LOGGER.traceWarn(LOG_TAG, "Unknown property: " + propKey);
        } // if
      } // if

      // Remove parent node from parse path
      keyPath.pop();
    } // for(node)
  } // decodeObject()

} // CodecProperties
