package com.zalrelix.media.audio.file.vorbis;

/**
 * An instance of this class is used to read bits from a byte buffer.
 */
public class BitReader
{
	/**
	 * used to mask off the bits we need
	 */
	private final static int[] BIT_MASKS = new int[]
	{ 0x00000000, 0x00000001, 0x00000003, 0x00000007, 0x0000000F, 0x0000001F, 0x0000003F, 0x0000007F, 0x000000FF, 0x000001FF, 0x000003FF, 0x000007FF, 0x00000FFF, 0x00001FFF, 0x00003FFF,
			0x00007FFF, 0x0000FFFF, 0x0001FFFF, 0x0003FFFF, 0x0007FFFF, 0x000FFFFF, 0x001FFFFF, 0x003FFFFF, 0x007FFFFF, 0x00FFFFFF, 0x01FFFFFF, 0x03FFFFFF, 0x07FFFFFF, 0x0FFFFFFF, 0x1FFFFFFF,
			0x3FFFFFFF, 0x7FFFFFFF, 0xFFFFFFFF };

	/**
	 * The current byte offset in the buffer that we are reading from.
	 */
	int offset = 0;

	/**
	 * The buffer of bytes being read.
	 */
	byte[] data = null; // byte buffer

	/**
	 * The current bit offset into the byte array (0-7).
	 */
	int bitOffset = 0;

	/**
	 * the index of the current position in the buffer being read
	 */
	int position = 0; // word pointer (index)

	/**
	 * the offset of end of the buffer
	 */
	int end = 0;

	/**
	 * read multi bytes from the buffer into the passed buffer
	 * 
	 * @param numberOfBytesToObtain
	 */
	public void readBytes(byte[] fileDataBuffer, int numberOfBytesToObtain)
	{
		int index = 0;

		while (numberOfBytesToObtain-- != 0)
		{
			fileDataBuffer[index++] = (byte) readBits(8);
		}
	}

	/**
	 * Reset the buffer pointers in this stream back to ZERO
	 */
	void reset()
	{
		this.offset = 0;
		data[0] = 0; // reset the first byte of the buffer
		position = 0;
		bitOffset = 0;
	}

	public void setData(byte[] input, int bits)
	{
		setBuffer(input, 0, bits);
	}

	public void setBuffer(byte[] input, int offset, int end)
	{
		this.offset = offset;
		data = input;
		position = 0; // always reset the final position
		bitOffset = 0;
		this.end = end;
	}

	public int peek(int bitsToRead)
	{
		final int bitMask = BIT_MASKS[bitsToRead];
		final int new_bit_offset = bitOffset + bitsToRead;

		// if we read past the end of the data, issue error
		if (position + 4 >= end)
		{
			if (position + ((new_bit_offset - 1) / 8) >= end)
			{
				return -1; // error not enough data
			}
		}

		int result = ((data[offset] & 0xFF) >>> bitOffset);

		if (new_bit_offset > 8)
		{
			result = result | ((data[offset + 1] & 0xFF) << (8 - bitOffset));

			if (new_bit_offset > 16)
			{
				result = result | ((data[offset + 2] & 0xFF) << (16 - bitOffset));

				if (new_bit_offset > 24)
				{
					result = result | ((data[offset + 3] & 0xFF) << ((24 - bitOffset)));

					if (new_bit_offset > 32)
					{
						if (bitOffset != 0)
						{
							result = result | ((data[offset + 4] & 0xFF) << (32 - bitOffset));
						}
					}
				}
			}
		}

		return bitMask & result;
	}

	/**
	 * peek for the next bit in the stream returns the bit's value
	 */
	public int peekBit()
	{
		if (position >= end)
		{
			return -1; // error not enough data
		}
		return (data[offset] >> bitOffset) & 1;
	}

	/**
	 * Method moves the number of bits requested forward through the stream.
	 * <p>
	 * 
	 * @param sizeInBits
	 *            - the number of bits to move the read position forward.
	 */
	public void skipBits(int sizeInBits)
	{
		final int new_bit_offset = bitOffset + sizeInBits;

		offset += new_bit_offset / 8;
		position += new_bit_offset / 8;
		bitOffset = new_bit_offset & 7;
	}

	/**
	 * Moves the bitreader position forward by one bit
	 */
	public void skipBit()
	{
		bitOffset++;
		if (bitOffset > 7)
		{
			bitOffset = 0;
			offset++;
			position++;
		}
	}

	/**
	 * Method reads the number of bits from the stream will return -1 if there
	 * was a problem reading enough bits from the internal byte buffer.
	 */
	public int readBits(int bitsToRead)
	{
		int result;
		final int bitMask = BIT_MASKS[bitsToRead];
		final int new_bit_offset = bitOffset + bitsToRead;

		if (position + 4 >= end)
		{
			if (position + ((new_bit_offset - 1) / 8) >= end)
			{
				offset += new_bit_offset / 8;
				position += new_bit_offset / 8;
				bitOffset = new_bit_offset & 7;
				return -1; // error not enough data
			}
		}

		result = ((data[offset] & 0xFF) >>> bitOffset);

		if (new_bit_offset > 8)
		{
			result = result | ((data[offset + 1] & 0xFF) << (8 - bitOffset));

			if (new_bit_offset > 16)
			{
				result = result | ((data[offset + 2] & 0xFF) << (16 - bitOffset));

				if (new_bit_offset > 24)
				{
					result = result | ((data[offset + 3] & 0xFF) << ((24 - bitOffset)));

					if (new_bit_offset > 32)
					{
						if (bitOffset != 0)
						{
							result = result | ((data[offset + 4] & 0xFF) << (32 - bitOffset));
						}
					}
				}
			}
		}

		result = result & bitMask;

		offset += new_bit_offset / 8;
		position += new_bit_offset / 8;
		bitOffset = new_bit_offset & 7;

		return result;
	}

	/**
	 * Method reads a single bit from the stream will return -1 if there was a
	 * problem reading enough bits from the internal byte buffer.
	 */
	public int readBit()
	{
		if (position >= end)
		{
			bitOffset++;
			if (bitOffset > 7)
			{
				bitOffset = 0;
				offset++;
				position++;
			}
			return -1; // error not enough data
		}
		final int result = (data[offset] >> bitOffset) & 1;
		bitOffset++;
		if (bitOffset > 7)
		{
			bitOffset = 0;
			offset++;
			position++;
		}
		return result;
	}

	/**
	 * Method returns the current byte position.
	 */
	public int getBytePosition()
	{
		return position + ((bitOffset + 7) / 8);
	}

	/**
	 * Method returns the current bit position.
	 * 
	 * @return the bit offset into the beginning of this reader
	 */
	public int getBitPosition()
	{
		return (position * 8) + bitOffset;
	}

	public byte[] getBuffer()
	{
		return data;
	}

	public static int bitLength(int inValue)
	{
		int sizeInBits = 0;
		while (inValue > 0)
		{
			sizeInBits++;
			inValue >>>= 1;
		}
		return sizeInBits;
	}

	// prints the message and terminates the VM
	public static void exitWithError(String message)
	{
		System.err.println(message);
		System.exit(1);
	}
}
