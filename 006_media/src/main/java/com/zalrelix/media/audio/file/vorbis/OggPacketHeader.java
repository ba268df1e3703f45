package com.zalrelix.media.audio.file.vorbis;

/**
 * OggPacketHeader: base class for headers parsed from a byte buffer - contains
 * common members used to process headers.
 */
public abstract class OggPacketHeader
{
	// the source used to read further data from the file, if it is needed
	protected ReadFromFile fileSource;

	// the bits used to read the values from the header
	protected BitReader bits;

	/**
	 * Creation method for this class
	 * 
	 * @param packetData
	 *            - the raw packet data
	 */
	public OggPacketHeader(byte[] packetData)
	{
		bits = new BitReader();
		bits.setBuffer(packetData, 0, packetData.length);
	}

	/**
	 * Creates a header that can also fetch data from the file if it is
	 * required.
	 * 
	 * @param pageHeaderBuffer
	 *            the bytes that will be used to create the header
	 * @param fileSource
	 *            the source used to read data from a file (if it is needed)
	 */
	public OggPacketHeader(byte[] pageHeaderBuffer, ReadFromFile fileSource)
	{
		// create the bit reader for the page header
		this(pageHeaderBuffer);

		// hold the source that will be used to read data (if we need to)
		this.fileSource = fileSource;
	}

	/**
	 * Overriden to parse the specific header for the type of data it
	 * represents.
	 * 
	 * @return boolean - true if we parsed the header.
	 */
	abstract boolean parseHeader();
}
