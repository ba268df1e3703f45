package com.zalrelix.eim.util;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

/**
 * Utility for properties file IO.
 */
public final class PropertiesIo
{
	/*-- Constants. ----------------------------------------*/

	private static final String ISO_ENCODING = "ISO-8859-1";

	/*-- Public static methods. ----------------------------*/

	/**
	 * Loads properties from its text format. Text format MUST be compliant with
	 * Properties.load(Reader).
	 * 
	 * @param text properties in text format
	 * @param dest destination properties to load to them
	 * @return true on success, false for errors
	 */
	public static final boolean loadFromString(String text, Properties dest)
	{
		Reader is = null;
		try
		{
			is = new StringReader(text);
			// Loading merges into dest. Keys that are read overwrite existing entries, and all
			// other entries are kept.
			dest.load(is);
			return true;
		}
		catch(Exception ex)
		{
			EIMLogger.getInstance().traceWarn(LogModule.GLOBAL, ex.toString());
			return false;
		}
		finally
		{
			if(is != null)
			{
				// A close failure is ignored because the result has already been decided.
				try{is.close();} catch(IOException ex){}
			}
		}
	}

	/**
	 * Loads properties from text file.
	 * 
	 * @param f file to load properties from
	 * @param dest destination properties to load to them
	 * @return true on success, false for errors (it logs them)
	 */
	public static final boolean loadFromFile(File f, Properties dest)
	{
		InputStream is = null;
		try
		{
			is = new FileInputStream(f);
			// The file bytes are interpreted as Latin-1 by Properties.load, which matches what
			// storeToFile writes.
			dest.load(is);
			return true;
		}
		catch(Exception ex)
		{
			EIMLogger.getInstance().traceWarn(LogModule.GLOBAL, ex.toString());
			return false;
		}
		finally
		{
			if(is != null)
			{
				try{is.close();} catch(IOException ex){}
			}
		}
	}
	
	/**
	 * For example for debugging.
	 * @param properties to convert to text
	 * @return properties as they can be saved to a properties file (no comments)
	 */
	public static final String toText(Properties properties)
	{
		return storeToString(properties, null);
	}
	
	/**
	 * Saves properties to string. It does not use stream on file - it writes to text.
	 * <p>The text is compliant with Properties.store(OutputStream out, String header). 
	 * It contains properties in standard Latin-1 encoding.
	 * 
	 * @param props properties to convert to string
	 * @param comment put optional comment before properties
	 * @return properties in text format, null for errors
	 */
	public static final String storeToString(Properties props, String comment)
	{
		ByteArrayOutputStream out = null;
		try
		{
			out = new ByteArrayOutputStream(2048);
			props.store(out, comment);
			return new String(out.toByteArray(), ISO_ENCODING);
		}
		catch(Exception ex)
		{
			EIMLogger.getInstance().traceWarnError(LogModule.GLOBAL, ex);
			return null;
		}
		finally
		{
			if(null != out)
			{
				try{out.close();} catch(IOException ex){}
			}
		}
	}
	
	/**
	 * Saves text properties to file. File is completely recreated. Properties
	 * are saved in Latin-1 encoding that can be later read by loadFromFile.
	 * 
	 * @param props properties to save to file
	 * @param fileToCreate destination file
	 * @param comment put optional comment before properties
	 * @return true on success, false for errors (it logs them)
	 */
	public static final boolean storeToFile(Properties props, File fileToCreate, String comment)
	{
		FileOutputStream out = null;
		try
		{
			// An existing file is truncated on open. If store then fails, a partly written file
			// remains and false is returned after logging.
			out = new FileOutputStream(fileToCreate);
			props.store(out, comment);
			return true;
		}
		catch(Exception ex)
		{
			EIMLogger.getInstance().traceWarnError(LogModule.GLOBAL, ex);
			return false;
		}
		finally
		{
			if(null != out)
			{
				try{out.close();} catch(IOException ex){}
			}
		}		
	}
}
