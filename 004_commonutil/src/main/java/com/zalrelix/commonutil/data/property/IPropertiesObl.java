package com.zalrelix.commonutil.data.property;

import com.zalrelix.commonutil.media.image.ImageFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * {@code Observable properties}
 **/
public interface IPropertiesObl<K>
{
	/**
	 * Get property value
	 *
	 * @param key - property key
	 * @param classType - property value type
	 *
	 * @throws NullPointerException if property key or class type is null
	 * @throws IllegalArgumentException if property is not found
	 * @throws ClassCastException if property value is not of 'wanted' type
	 *
	 * @return property value
	 **/
	public <T> T getProp( K key, Class<T> classType ) throws NullPointerException, IllegalArgumentException;

	/*
	 * ########### Primitive and basics ###########
	 */

	/** @return property value as String */
	public String getStr( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as Boolean */
	public boolean getBool( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as Byte */
	public byte getByte( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as Integer */
	public int getInt( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as Long */
	public long getLong( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as Float */
	public float getFloat( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as Double */
	public double getDouble( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/*
	 * ########### Java extra basics ###########
	 */

	/** @return property value as File */
	public File getFile( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as URL */
	public URL getUrl( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as Java size {@link Dimension} */
	public Dimension getSize( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as Java rect {@link Rectangle} */
	public Rectangle getRect( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as Java {@link Color} */
	public Color getColor( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as Image format {@link ImageFormat} */
	public ImageFormat getImageFormat( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as regular expression Java {@link Pattern} */
	public Pattern getPattern( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as Java {@link Date} */
	public Date getDate( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as {@link InetAddress} */
	public InetAddress getInetAddress( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/*
	 * ########### Arrays ###########
	 */

	/** @return property value as array of {@link String} */
	public String[] getArrayStr( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as array of bytes */
	public byte[] getArrayByte( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as int array */
	public int[] getArrayInt( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as long array */
	public long[] getArrayLong( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as float array */
	public float[] getArrayFloat( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/** @return property value as double array */
	public double[] getArrayDouble( K key ) throws NullPointerException, IllegalArgumentException, ClassCastException;

	/*
	 * ########### Others ###########
	 */

	/** @return properties count */
	public int getCount();

	/** @return defined properties keys */
	public Set<K> getListKey();

	/**
	 * Indicates if property key is already defined.
	 *
	 * @return true if property is defined
	 **/
	public boolean hasProp( K key ) throws NullPointerException;

	/**
	 * Add listener for specific update event.
	 *
	 * @param listener - listener
	 *
	 * @throws NullPointerException if listener is null
	 **/
	public void addListener( IPropertiesOblListener<K> listener ) throws NullPointerException;

	/**
	 * Remove listener for specific update event.
	 *
	 * @param listener - listener
	 *
	 * @throws NullPointerException if listener is null
	 **/
	public void removeListener( IPropertiesOblListener<K> listener ) throws NullPointerException;

	/** @return the codec associated to this properties object. */
	public CodecProperties<K> getCodec();

}
