package com.zalrelix.media.audio.file.vorbis;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Wraps a RandomAccessFile to provide read and seek helpers.
 */
public abstract class RandomAccessReader implements ReadFromFile
{ // buffered file source
	RandomAccessFile file;

	// file is set later through setFile
	RandomAccessReader()
	{
	}

	RandomAccessReader(RandomAccessFile file)
	{
		this.file = file;
	}

	void setFile(RandomAccessFile file)
	{
		this.file = file;
	}

	public int read(byte[] buffer, int offset, int length)
	{
		int bytesread = -1;
		try
		{
			bytesread = file.read(buffer, offset, length);
		} catch (Exception e)
		{
			if (e instanceof EOFException)
				return -1;

			// issue an error dumping the stack trace, but return default -1
			e.printStackTrace();
		}
		return bytesread;
	}

	/**
	 * The method moves the internal "read position" to a new location.
	 */
	protected boolean seekTo(int position)
	{
		try
		{
			file.seek(position);
		} catch (IOException ioex)
		{
			// failed
			return false;
		}

		// succeeded
		return true;
	}
}
