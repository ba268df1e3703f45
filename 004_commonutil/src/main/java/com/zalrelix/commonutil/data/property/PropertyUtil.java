package com.zalrelix.commonutil.data.property;

import com.zalrelix.commonutil.io.base.IOExceptionEx;
import com.zalrelix.commonutil.io.stream.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Java properties util is based on java.util.Properties.
 **/
/*package*/ final class PropertyUtil
{

	/*
	 * ########### Strings constants ###########
	 */

	/** Encoding used when converting properties data to and from strings. */
	private static final String ENCODING = "ISO-8859-1";

	/**
	 * Comma separated values, fields may be enclosed in double quotes.
	 */
	private static final Pattern CSV_PATTERN = Pattern.compile( "(([^,\"]*)|(\"([^\"]*)\"))(,|$)", Pattern.CASE_INSENSITIVE
		| Pattern.UNICODE_CASE );

	/** Instance not used */
	private PropertyUtil()
	{
	}

	/****************************** Load from String or File *****************************/

	/** Load properties from strData. */
	public static final void loadString( String strData, Properties properties )
		throws NullPointerException, IOException
	{
		if ( null == strData ) {
			throw new NullPointerException( "strData" );
		}
		if ( null == properties ) {
			throw new NullPointerException( "properties" );
		}

		try {
			properties.load( new StringReader( strData ) );
		}
		catch ( IllegalArgumentException ex ) {
			// Note : the load method throws IllegalArgumentException if malformed unicode
			throw new IOExceptionEx( ex );
		}
		catch ( IOException ex ) {
			// Reading a string does no I/O, so this is not expected to happen.
			throw new IllegalStateException( ex );
		}
	}

	/** Load properties from file 'file'. */
	public static final void loadFile( File file, Properties properties )
		throws NullPointerException, IOException
	{
		if ( null == file ) {
			throw new NullPointerException( "file" );
		}
		if ( null == properties ) {
			throw new NullPointerException( "properties" );
		}

		// The stream is opened outside the try, so a failed open leaves nothing to close.
		FileInputStream input = new FileInputStream( file );
		try {
			properties.load( input );
		}
		finally {
			StreamUtil.close( input );
		}
	}

	/** Store properties to a String. */
	public static final String storeToString( Properties properties, String comments )
	{
		if ( null == properties ) {
			throw new NullPointerException( "properties" );
		}

		// Thirty-two bytes per entry is only an initial guess; the buffer grows as needed.
		ByteArrayOutputStream output = new ByteArrayOutputStream( properties.size() * 32 );
		try {
			properties.store( output, comments );
			return new String( output.toByteArray(), PropertyUtil.ENCODING );
		}
		catch ( IOException ex ) {
			throw new IllegalStateException( ex );
		}
	}

	/**
	 * Store properties to file 'file'.
	 *
	 * @see #loadFile(File, Properties)
	 */
	public static final void storeFile( Properties properties, File file, String comments )
		throws IOException
	{
		if ( null == properties ) {
			throw new NullPointerException( "properties" );
		}
		if ( null == file ) {
			throw new NullPointerException( "file" );
		}

		FileOutputStream output = new FileOutputStream( file );
		try {
			properties.store( output, comments );
		}
		finally {
			StreamUtil.close( output );
		}
	}

	/*
	 * ########### Stuff used in properties setter ###########
	 */

	/**
	 * CSV string separated with a comma.
	 * The separator is a comma and string recognized quote.<br><br>
	 *
	 * If no CSV detected, return init string as unique value.
	 */
	static final String[] splitCsv( String strCsv, int max )
	{
		// Now generate tab with match
		final Matcher matcher = PropertyUtil.CSV_PATTERN.matcher( strCsv );
		// max only sizes the list; it does not cap how many values are returned.
		final ArrayList<String> array = new ArrayList<>( max > 0 ? max : 4 );
		// Input such as "" or ",," yields no non-empty value, so the input itself comes back as
		// the single element.
		while ( matcher.find() ) {
			// Match can be '' => empty param, skipped below
			// group 2 regexp '[^,"]*' // Without quote
			// group 4 regexp '[^"]*' // Inside quotes
			final String str1 = matcher.group( 2 );
			final String str2 = matcher.group( 4 );

			// Group 4 is set only for a quoted field and group 2 only for an unquoted one.
			// Example: a,"b,c",,d gives {"a", "b,c", "d"}; the empty field is dropped, and quotes
			// inside a quoted field cannot be escaped.
			final String res = null != str2 ? str2 : str1;

			// Track value only if not empty
			if ( res.length() > 0 ) {
				array.add( res );
			}
		}

		// Return found values, or the initial string when nothing was found
		return array.size() > 0 ? array.toArray( new String[array.size()] ) : new String[] { strCsv };
	}

	/*
	 * ########### Compare stuff ###########
	 */

	static final boolean equalValues( Object oHave, Object oNew )
	{
		if ( null == oHave && null == oNew ) {
			return true;
		}
		else if ( null == oHave || null == oNew ) {
			return false;
		}
		else if ( false == oHave.getClass().equals( oNew.getClass() ) ) {
			// Classes must match exactly, so Integer 1 and Long 1 are not equal.
			return false;
		}

		// Pattern and arrays do not compare by value with equals
		//
		if ( oHave instanceof Pattern ) {
			// Only the source text is compared and flags are ignored, so "a" compiled with and
			// without CASE_INSENSITIVE counts as equal.
			return ((Pattern) oHave).pattern().equals( ((Pattern) oNew).pattern() );
		}
		else if ( oHave instanceof String[] ) {
			return Arrays.equals( (String[]) oHave, (String[]) oNew );
		}
		else if ( oHave instanceof byte[] ) {
			return Arrays.equals( (byte[]) oHave, (byte[]) oNew );
		}
		else if ( oHave instanceof int[] ) {
			return Arrays.equals( (int[]) oHave, (int[]) oNew );
		}
		else if ( oHave instanceof long[] ) {
			return Arrays.equals( (long[]) oHave, (long[]) oNew );
		}
		else if ( oHave instanceof float[] ) {
			return Arrays.equals( (float[]) oHave, (float[]) oNew );
		}
		else if ( oHave instanceof double[] ) {
			return Arrays.equals( (double[]) oHave, (double[]) oNew );
		}
		else {
			return oHave.equals( oNew );
		}
	}

}
