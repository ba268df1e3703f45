package com.zalrelix.eim.util;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Utilities for file IO. Use carefully as some methods can throw too big memory allocations.
 */
public final class FileUtils
{
	/*-- Constructor. --------------------------------------*/

	private FileUtils()
	{
	}
	
	/*-- Public methods. -----------------------------------*/

	/**
	 * Reads file and returns data.
	 * 
	 * @param file file to open
	 * @return content
	 * @throws IOException when reading error or file too large
	 */
	public static byte[] readFile(File file) throws IOException
	{
		FileInputStream fis = null;
		try
		{
			// Open stream.
			if(file.length() > Integer.MAX_VALUE) throw new IOException("Too big file "+file);
			fis = new FileInputStream(file);
			// Prepare buffer.
			int len = (int)file.length();
			// The buffer is sized once from the length checked above. If the file grows after
			// that, only the first len bytes are read. If it shrinks, the loop below throws.
			byte[] buff = new byte[len];
			// Read.
			int offset = 0;
			while(offset < len)
			{
				// A single read may return fewer bytes than requested, so the loop continues until
				// exactly len bytes have been stored.
				int r = fis.read(buff, offset, len-offset);
				if(-1 == r) throw new IOException("Unexpected end on " + offset);
				offset += r;
			}
			return buff;
		}
		finally
		{
			// A failure on close is only logged, so it never replaces the returned data or an
			// exception already thrown from the try block.
			if(null != fis)
			{
				try{fis.close();}
				catch(IOException ex)
				{
					EIMLogger.getInstance().traceWarnError(LogModule.GLOBAL, ex);
				}
			}
		}
	}

	/**
	 * Reads the whole stream into memory.
	 * 
	 * @param is source stream
	 * @return whole stream as array
	 * 
	 * @throws IOException when reading error
	 */
	public static byte[] readStream(InputStream is) throws IOException
	{
		// Prepare buffer.
		int len = (is.available() > 0) ? is.available() : 1024;
		// available() is only an estimate. It sets the initial capacity and chunk size, with a
		// fallback of 1024 when it reports 0, and the loop still reads until -1.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
		byte[] buff = new byte[len];
		// Read.
		while(true)
		{
			int read = is.read(buff);
			if(-1 == read) break;
			baos.write(buff, 0, read);
		}
		return baos.toByteArray();
	}

	/**
	 * Writes data to file.
	 * 
	 * @param data bytes to write
	 * @param file destination file, overwritten when it exists
	 * 
	 * @throws IOException when writing error
	 */
	public static void writeFile(byte[] data, File file) throws IOException
	{
		FileOutputStream fos = null;
		try
		{
			// Open stream.
			fos = new FileOutputStream(file, false);
			// Write.
			fos.write(data);
		}
		finally
		{
			if(null != fos)
			{
				try{fos.close();}
				catch(IOException ex)
				{
					EIMLogger.getInstance().traceWarnError(LogModule.GLOBAL, ex);
				}
			}
		}
	}
	
	/**
	 * Un-compresses data with gzip.
	 * 
	 * @param src data to decompress
	 * @return decompressed data
	 * 
	 * @throws IOException when reading error
	 */
	public static byte[] gunzip(byte[] src) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ByteArrayInputStream in = new ByteArrayInputStream(src);
			try
			{
				// The constructor reads the gzip header at once, so data that is not gzip fails
				// here with an IOException.
				GZIPInputStream gz = new GZIPInputStream(in);
				try
				{
					final byte[] buff = new byte[4096];
					while(true)
					{
						final int count = gz.read(buff);
						if(count < 0) break;
						// A read of zero bytes is skipped and only -1 ends the loop.
						if(count > 0) out.write(buff, 0, count);
					}
				}
				finally
				{
					try{gz.close();}
					catch(IOException ex)
					{
						EIMLogger.getInstance().traceWarnError(LogModule.GLOBAL, ex);
					}
				}
			}
			finally
			{
				try{in.close();}
				catch(IOException ex)
				{
					EIMLogger.getInstance().traceWarnError(LogModule.GLOBAL, ex);
				}
			}
		}
		finally
		{
			try{out.close();}
			catch(IOException ex)
			{
				EIMLogger.getInstance().traceWarnError(LogModule.GLOBAL, ex);
			}
		}
        // Closing a ByteArrayOutputStream has no effect, so its bytes are still available after
        // the finally blocks.
        return out.toByteArray();
    }
}
