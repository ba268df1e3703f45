package com.zalrelix.media.audio.file.vorbis;

/**
 * The 27-byte header of an Ogg page ("OggS"), followed in the file by its segment table, which is
 * read from the file source to give the size of the whole page.
 */
public class OggSHeader extends OggPacketHeader
{
	private static final int HEADER_SIZE = 27;
	private static final int[] CAPTURE_PATTERN = { 'O', 'g', 'g', 'S' };

	private int version;
	private long granulePos;
	private int pageSize;

	public OggSHeader(byte[] pageHeaderBuffer, ReadFromFile fileSource)
	{
		super(pageHeaderBuffer, fileSource);
	}

	/**
	 * Reads the fields (little-endian) and the segment table.
	 * 
	 * @return true for a page of Ogg version 0 whose segment table could be read
	 */
	boolean parseHeader()
	{
		for (int i = 0; i < CAPTURE_PATTERN.length; i++)
		{
			if (bits.readBits(8) != CAPTURE_PATTERN[i])
				return false;
		}
		version = bits.readBits(8);
		bits.skipBits(8); // header type
		long low = bits.readBits(32) & 0xFFFFFFFFL;
		long high = bits.readBits(32) & 0xFFFFFFFFL;
		granulePos = (high << 32) | low;
		bits.skipBits(32 + 32 + 32); // serial number, page sequence number, CRC
		int segments = bits.readBits(8);
		if (segments < 0)
			return false;

		byte[] lacing = new byte[segments];
		if (segments > 0 && fileSource.read(lacing, 0, segments) != segments)
			return false;
		int bodySize = 0;
		for (int i = 0; i < segments; i++)
			bodySize += lacing[i] & 0xFF;
		pageSize = HEADER_SIZE + segments + bodySize;
		return 0 == version;
	}

	/**
	 * @return the position the page ends at: the number of samples for audio, -1 if no packet
	 *         ends on the page
	 */
	public long getGranulePos()
	{
		return granulePos;
	}

	/**
	 * @return the size of the page in bytes: header, segment table and body; 0 before parsing
	 */
	public int getOggsPageSize()
	{
		return pageSize;
	}
}
