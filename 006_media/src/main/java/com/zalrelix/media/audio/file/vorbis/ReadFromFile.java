package com.zalrelix.media.audio.file.vorbis;

/**
 * A source of the bytes that follow a parsed header in the file.
 */
public interface ReadFromFile
{
	/**
	 * @return the number of bytes read, -1 at the end of the data
	 */
	public int read(byte[] buffer, int offset, int length);
}
