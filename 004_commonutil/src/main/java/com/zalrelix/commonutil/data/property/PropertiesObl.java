package com.zalrelix.commonutil.data.property;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.media.image.ImageFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Properties store. Property values are kept as objects by key and validated by a codec.<br>
 * Types supported are basics (int, String, ...) and java extra ones (URL, ...)
 *
 * @see IPropertiesObl
 **/
@SuppressWarnings("unchecked")
public class PropertiesObl<K> implements IPropertiesObl<K>
{
	/** {@code NOT NULL} Codec used to validate properties and/or basic operations. */
	protected final CodecProperties<K> codec;

	/** {@code NOT NULL} Property values by key */
	protected final Map<K, Object> properties;

	/** Is properties read-only ? */
	private final boolean readOnly;

	/*
	 * ######################### Constructor #########################
	 */

	/**
	 * Constructor with specified properties definition.
	 *
	 * @param propertiesDef - properties definition
	 *
	 * @throws NullPointerException if propertiesDef is null
	 **/
	public PropertiesObl( CodecProperties<K> codec, PropertiesObl<K> propertiesDef )
	{
		// Reads the other store's map directly; the main constructor copies it, so the two stores
		// do not share a map afterwards.
		this( codec, propertiesDef.properties );
	}

	/**
	 * Constructor with specified properties definition.
	 *
	 * @param propertiesDef - properties objects (key/Object)
	 *
	 * @throws NullPointerException if propertiesDef is null
	 **/
	public PropertiesObl( CodecProperties<K> codec, Map<K, Object> propertiesDef )
	{
		this( codec, propertiesDef, true );
	}

	/**
	 * Constructor with specified properties definition.
	 *
	 * @param prop - properties objects (key/Object)
	 * @param readOnly - true is the properties are immutable
	 *
	 * @throws NullPointerException if prop or codec is null
	 **/
	protected PropertiesObl( CodecProperties<K> codec, Map<K, Object> prop, boolean readOnly )
	{
		if ( null == prop ) {
			throw new NullPointerException( "propertiesDef" );
		}

		if ( null == codec ) {
			throw new NullPointerException( "codec" );
		}

		this.codec = codec;

		this.readOnly = readOnly;
		// The source map is copied, so later changes to it do not reach this store. The values
		// themselves are shared, not copied.
		this.properties = new HashMap<K, Object>( prop.size() );

		for ( Map.Entry<K, Object> ent : prop.entrySet() ) {
			// forceAllow lets even a read-only store be filled here. Every entry still passes the
			// codec, so entries the codec rejects are dropped and getCount() can be lower than
			// prop.size(). A null key or value throws NullPointerException.
			setPropInt( ent.getKey(), ent.getValue(), true );
		}
	}

	@Override
	public CodecProperties<K> getCodec()
	{
		return this.codec;
	}

	/****************************** {@code Debug} *****************************/

	/** Is properties read-only ? */
	public final boolean isReadOnly()
	{
		return this.readOnly;
	}

	/**
	 * For debug purpose only - as CR can be replaced by space
	 *
	 * @param replaceCarReturn - Car return can optionally be replaced by this character
	 * @param truncSizeOfValue - Number of char use to display trunc value
	 **/
	public String toString( String replaceCarReturn, int truncSizeOfValue )
	{
		return DbgEx.toString( replaceCarReturn, this.properties, truncSizeOfValue );
	}

	@Override
	public String toString()
	{
		return this.toString( null, 0 );
	}

	/**
	 * Set property internal.
	 *
	 * @param key - property key
	 * @param value - property value
	 * @param forceAllow if true skip {@link #isReadOnly()} check <br>
	 *            that way we can add store properties at the very beginning even when Immutable<br>
	 *            {@link #PropertiesObl(CodecProperties, Map, boolean)} and {@link PropertiesOblMutable#setProps(IPropertiesObl)}
	 *
	 * @return old value of property, or value itself when the codec returns null (nothing is stored then)
	 *
	 * @throws NullPointerException if key or value is null
	 * @throws IllegalStateException if properties are read-only
	 * @throws ClassCastException if property value is not expected type
	 **/
	final protected Object setPropInt( K key, Object value, boolean forceAllow )
		throws NullPointerException, IllegalStateException, ClassCastException
	{
		if ( null == key ) {
			throw new NullPointerException( "null key not allowed" );
		}
		else if ( null == value ) {
			throw new NullPointerException( "null value not allowed" );
		}
		else if ( false == forceAllow ) {
			// Cannot change read-only
			//
			if ( this.readOnly ) {
				throw new IllegalStateException( "Properties are immutable" );
			}

			// Additional check if we replace value
			//
			Object prevValue = this.properties.get( key );
			// Replacing a value requires the exact same class, so a subclass or another boxed type
			// (Integer for Long) is rejected. A key with no previous value accepts any type.
			if ( null != prevValue && false == prevValue.getClass().equals( value.getClass() ) ) {
				throw new ClassCastException( "Cannot change property value type '" + key + "' expected='" + prevValue.getClass()
					+ "' real='" + value.getClass() + '\'' );
			}

		}

		// Additional check
		//
		Object propTarget = this.codec.validateProp( key, value );
		if ( null != propTarget ) {
			// The codec may return the given value or a replacement. A replacement must be of the
			// exact same class; otherwise IllegalStateException is thrown and nothing is stored.
			if ( value == propTarget || propTarget.getClass().equals( value.getClass() ) ) {
				// HashMap.put returns the previous value, or null when the key is new, which
				// callers read as "added".
				return this.properties.put( key, propTarget );
			}

			throw new IllegalStateException( "Invalid type on validation '" + key + "' new='" + propTarget.getClass()
				+ "' default='" + value.getClass() + '\'' );
		}

		// The codec returned null, so the value is not stored. It is returned as the "old" value,
		// so callers comparing old and new see no change and send no event.
		return value;
	}

	/*
	 * ######################### Basic getters #########################
	 */

	@Override
	public <T> T getProp( K key, Class<T> classType )
		throws NullPointerException, IllegalArgumentException
	{
		if ( null == key ) {
			throw new NullPointerException( "key" );
		}
		else if ( null == classType ) {
			throw new NullPointerException( "classType" );
		}

		Object objProp = this.properties.get( key );

		// Stored values are never null because setPropInt refuses them, so null here means the key
		// is absent.
		if ( null == objProp ) {
			throw new IllegalArgumentException( "Cannot find property: " + key );
		}

		// isAssignableFrom accepts subclasses, so Object.class fetches any value and Number.class
		// fetches both Integer and Long.
		if ( false == classType.isAssignableFrom( objProp.getClass() ) ) {
			throw new ClassCastException( "Invalid type of property '" + key + "' expected='" + classType
				+ "' real='" + objProp.getClass() + '\'' );
		}

		return (T) objProp;
	}

	/*
	 * ###########################################################
	 * ########### Primitive and basics (getters only) ###########
	 */

	@Override
	final public String getStr( K key ) throws IllegalArgumentException, ClassCastException
	{
		// Goes through this.getProp, so subclass overrides such as the synchronized one in
		// PropertiesOblMutable apply to every typed getter.
		return this.getProp( key, String.class );
	}

	@Override
	final public boolean getBool( K key ) throws IllegalArgumentException, ClassCastException
	{
		// Auto-unboxing cannot hit null, since getProp throws instead of returning null. The same
		// holds for the other primitive getters.
		return this.getProp( key, Boolean.class );
	}

	@Override
	final public byte getByte( K key ) throws IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, Byte.class );
	}

	@Override
	final public int getInt( K key ) throws IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, Integer.class );
	}

	@Override
	final public long getLong( K key ) throws IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, Long.class );
	}

	@Override
	final public float getFloat( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, Float.class );
	}

	@Override
	final public double getDouble( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, Double.class );
	}

	/*
	 * ########### Java extra basics ###########
	 */

	@Override
	final public File getFile( K key ) throws IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, File.class );
	}

	@Override
	final public URL getUrl( K key ) throws IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, URL.class );
	}

	@Override
	final public Dimension getSize( K key ) throws IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, Dimension.class );
	}

	@Override
	final public Rectangle getRect( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, Rectangle.class );
	}

	@Override
	final public Color getColor( K key )
	{
		return this.getProp( key, Color.class );
	}

	@Override
	final public ImageFormat getImageFormat( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, ImageFormat.class );
	}

	@Override
	final public Pattern getPattern( K key ) throws IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, Pattern.class );
	}

	@Override
	final public Date getDate( K key ) throws IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, Date.class );
	}

	@Override
	final public InetAddress getInetAddress( K key ) throws IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, InetAddress.class );
	}

	/*
	 * ########### Arrays ###########
	 */

	@Override
	final public String[] getArrayStr( K key ) throws IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, String[].class );
	}

	@Override
	final public byte[] getArrayByte( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, byte[].class );
	}

	@Override
	final public int[] getArrayInt( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, int[].class );
	}

	@Override
	final public long[] getArrayLong( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, long[].class );
	}

	@Override
	final public float[] getArrayFloat( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, float[].class );
	}

	@Override
	final public double[] getArrayDouble( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException
	{
		return this.getProp( key, double[].class );
	}

	/*
	 * ###########
	 * ########### Others ###########
	 */

	@Override
	public int getCount()
	{
		return this.properties.size();
	}

	/**
	 * A mutable store hands out a copy, so callers can iterate the keys while the store changes. A
	 * read-only store can share a live unmodifiable view.
	 */
	@Override
	public Set<K> getListKey()
	{
		// Note : unmodifiable immutable or shallow copy mutable
		return this.readOnly ? Collections.unmodifiableSet( this.properties.keySet() ) : new HashSet<K>( this.properties.keySet() );
	}

	@Override
	public boolean hasProp( K prop )
	{
		return this.properties.keySet().contains( prop );
	}

	/**
	 * This class has no public setter, so listeners are accepted and dropped here.
	 */
	@Override
	public void addListener( IPropertiesOblListener<K> listener ) throws NullPointerException
	{
		// None
	}

	@Override
	public void removeListener( IPropertiesOblListener<K> listener ) throws NullPointerException
	{
		// None
	}

	@Override
	public boolean equals( Object propertiesObl )
	{
		if ( null == propertiesObl ) {
			return false;
		}
		if ( this == propertiesObl ) {
			return true;
		}
		if ( false == (propertiesObl instanceof IPropertiesObl<?>) ) {
			return false;
		}

		IPropertiesObl<K> oProperties = (IPropertiesObl<K>) propertiesObl;

		// Equality is by content against any IPropertiesObl; the read-only flag and the codec are
		// not compared.
		if ( this.properties.size() != oProperties.getCount() ) {
			return false;
		}

		for ( Map.Entry<K, Object> ent : this.properties.entrySet() ) {
			K prop = ent.getKey();
			if ( false == oProperties.hasProp( prop ) ) {
				return false;
			}
			// equalValues compares arrays and patterns by content, which Object.equals would not.
			if ( false == PropertyUtil.equalValues( ent.getValue(), oProperties.getProp( prop, Object.class ) ) ) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = 0;
		result = 31 * result + (null != this.properties ? this.properties.keySet().hashCode() : 0);
		return result;
	}

}
