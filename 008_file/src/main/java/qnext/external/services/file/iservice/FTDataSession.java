/*
 * Serves a file's bytes in successive chunks for the resource framework, either over the whole
 * file or over a segment given by an offset and a size. chunkOffset is the read cursor for both
 * modes: each chunk call reads from it through the instance getBytesFromFile, then advances it. At
 * the end a call returns null and rewinds the cursor, so the next call starts over. dataOffset 0
 * together with dataSize 0 means whole-file mode, which getNextChunk and getSize test for; any
 * other pair routes through getNextChunkSegment.
 */
package qnext.external.services.file.iservice;

import com.zalrelix.service.resource.DataResponse;
import com.zalrelix.service.resource.IDataSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import qnext.external.services.file.com.IND;

public class FTDataSession
	implements IDataSession
	{
	private  File file;
	/**
	 * The instance getBytesFromFile always starts reading at this position.
	 */
	public  int chunkOffset = 0;
	public  int dataSize = 0;
	public  int dataOffset = 0;
	private  DataResponse response = null;
	private  Map responseProperties;

	/////////////////////////////////////////////////////////////////

	public FTDataSession (final File inFile)
		{
		this.file = inFile;
		}
	
	/////////////////////////////////////////////////////////////////
	
	public FTDataSession(final File inFile, final long inChunkOffset, final long inDataSize)
		{
		// Offsets and sizes are narrowed to int, so values above Integer.MAX_VALUE wrap; a segment
		// with offset 0 and size 0 is treated as whole-file mode.
		this.dataOffset = (int)inChunkOffset;
		this.chunkOffset = this.dataOffset;
		this.dataSize = (int)inDataSize;
		this.file = inFile;
		}// Constructor

	/////////////////////////////////////////////////////////////////

	public IDataSession getDataSessionSegment(final long inChunkOffset, final long inDataSize)
				{
				FTDataSession dataSessionSegment;

				// The segment gets its own cursor starting at inChunkOffset, so reading it does
				// not move this session's cursor.
				dataSessionSegment = new FTDataSession(this.file, (int)inChunkOffset, (int)inDataSize);
				return dataSessionSegment;
				}//getDataSessionSegment()

	/////////////////////////////////////////////////////////////////

	public DataResponse getDataResponse()
		{
		// The response is created on the first call and reused after that; its properties map is
		// kept in a field alongside it.
		if (this.response == null)
			{
			this.responseProperties = new HashMap();
			this.response = new DataResponse("ft", this.responseProperties);
			}
		return response;
		}//getDataResponse()

	/////////////////////////////////////////////////////////////////

	public byte[] getNextChunkSegment(final int inChunkSize)
				{
				byte[] chunk;

				try
					{
					// A segment no larger than one chunk is served in a single call: with
					// dataOffset 100, dataSize 50 and chunk 64, the first call reads 50 bytes at
					// 100 and moves the cursor to 150. The next call finds 150 >= 150, rewinds to
					// 100 and returns null.
					if(this.getSize() <= inChunkSize)
						{
						if(this.chunkOffset >= (this.dataOffset + this.dataSize))
							{
							this.chunkOffset = this.dataOffset;
							return null;
							}

						this.chunkOffset = this.dataOffset;
						int chunkRequestSize = inChunkSize;

						if(chunkRequestSize > this.dataSize)
							chunkRequestSize = this.dataSize;

						chunk = this.getBytesFromFile(this.file, chunkRequestSize);
						this.chunkOffset+=chunkRequestSize;//update session offset
						return chunk;
						}

					if (this.chunkOffset >= (this.dataOffset + this.dataSize))
						{
						this.chunkOffset = this.dataOffset;
						return null;
						}

					int realChunkSize= inChunkSize;
					// The last chunk is trimmed to the segment end: with dataOffset 100, dataSize
					// 200 and chunk 64, reads start at 100, 164, 228 and 292, and the last one is
					// 300 - 292 = 8 bytes.
					if ((this.chunkOffset + inChunkSize) > (this.dataOffset + this.dataSize) )
						realChunkSize = this.dataOffset + this.dataSize - this.chunkOffset;

					chunk = this.getBytesFromFile(this.file, realChunkSize);
					this.chunkOffset += realChunkSize;

					//** End of current session? Ready for next session. */
					if (chunk == null)
						this.chunkOffset=this.dataOffset;

					return chunk;
					}//try
				catch (IOException ioe)
					{
					// An I/O error returns null without rewinding the cursor.
					return null;
					}
				}//getNextChunkSegment()

	/////////////////////////////////////////////////////////////////

	public byte[] getNextChunk(final int inChunkSize)
				{
				byte[] chunk;

				if(IND.TRACE_MOBILE_MESSAGES)
						System.err.println("getNextChunk:" + Integer.toString(inChunkSize));

				if ((this.dataSize == 0) && (this.dataOffset == 0))
						{
						try
								{
								// A file no larger than one chunk is read whole by the static
								// reader. Setting the cursor to inChunkSize makes the following
								// call see a positive offset, rewind to 0 and return null.
								if(this.getSize() <= inChunkSize)
										{
										if(this.chunkOffset > 0)
												{
												this.chunkOffset = 0; //reset the offset
												return null;
												}
										chunk = FTDataSession.getBytesFromFile(this.file);
										this.chunkOffset = inChunkSize;
										return chunk;
										}
								/*** TODO: implement for file larger than an int... maybe handle this in FileSupport instead */

								//** TODO: replace w/ blocking write */
								chunk = this.getBytesFromFile(this.file, inChunkSize);

								// For a 150-byte file and chunk 64, the reads cover 0-64, 64-128
								// and 128-150. The fourth call starts at 192, which the reader
								// answers with null, and the cursor is reset to 0.
								this.chunkOffset += inChunkSize;//update session offset

								//** no more data */
								if(chunk == null)
										this.chunkOffset = 0;
								return chunk;
								}
						catch (IOException ioe)
								{
								return null;
								}
						}
				else
						{
						chunk=getNextChunkSegment(inChunkSize);
						return chunk;
						}//if
				}//getNextChunk()

	///////////////////////////////////////////////////////////////////////////////

	public void closeDataRequest()
				{
				//** nothing to release */
				}//closeDataRequest()

	///////////////////////////////////////////////////////////////////////////////

	public long getSize()
		{
		if (this.dataOffset == 0 && this.dataSize == 0)
			return this.file.length();
		else
			return this.dataSize;
		}//getSize()

	///////////////////////////////////////////////////////////////////////////////

	public static byte[] getBytesFromFile(final File inFile)
				throws IOException
				{
				InputStream is;

				is = new FileInputStream(inFile);

				try
					{
				long length;
				byte[] bytes;

				length = inFile.length();
				// The whole file is read into one array sized from length() cast to int. The loop
				// repeats read until the array is full or the stream ends, and a short read throws
				// instead of returning a partial array.
				bytes = new byte[(int)length];

				int offset = 0;
				int numRead = 0;

				while (offset < bytes.length
						&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
					{
					offset += numRead;
					}

				if(offset < bytes.length)
					{
					throw new IOException("Could not completely read file "+inFile.getName());
					}

				return bytes;
					}
				finally
					{
					is.close();
					}
				}//getBytesFromFile()

	///////////////////////////////////////////////////////////////////////////////

	/* Reads up to inExpectedSize bytes starting at the current chunk offset,
	* so only one chunk of the file is held in memory at a time.
	* */
	public byte[] getBytesFromFile(final File inFile,  final int inExpectedSize)
				throws IOException
				{
				InputStream is;  // opens the file for reading

				is = new FileInputStream(inFile);

				long fileSize;
				byte[] bytes;

				fileSize = inFile.length();    // gets size of file

				// The stream is opened before these checks, so each early return closes it itself;
				// past this point the finally block closes it.
				if(fileSize > Integer.MAX_VALUE)
						{
						is.close();
						return null;
						}

				if(this.chunkOffset >= fileSize)
						{
						is.close();
						return null;
						}

				// The end position is clamped to the file size, so the array holds
				// min(inExpectedSize, fileSize - chunkOffset) bytes.
				int thisChunk = this.chunkOffset + inExpectedSize;
				if (thisChunk >= fileSize)
							{
							thisChunk = (int)fileSize;    // because it will be end of the file
							}

				bytes = new byte[thisChunk - this.chunkOffset];

				int offset = 0;

				int numRead = 0;

				try
					{
				is.skip(this.chunkOffset);

				while(offset < bytes.length
						&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
							{
							offset += numRead;
							}

				if(offset < bytes.length)
					{
					throw new IOException("Could not completely read file "+inFile.getName());
					}

				return bytes;
					}
				finally
					{
					is.close();
					}
				}//getBytesFromFile()
	}//class
