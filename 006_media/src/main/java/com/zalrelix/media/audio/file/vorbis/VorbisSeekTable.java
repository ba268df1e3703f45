package com.zalrelix.media.audio.file.vorbis;

import com.zalrelix.media.audio.codecs.share.AudioLogger;
import com.zalrelix.media.audio.file.IAudioData;

import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Map;

/**
 * VorbisSeekTable - contains methods to build PTS and offset table
 */
public class VorbisSeekTable extends RandomAccessReader
{
	// keys used for addition the bitrate info to the properties hashmap
	private static final String MIN_BITRATE_KEY = "ogg.bitrate.min.bps";
	private static final String MAX_BITRATE_KEY = "ogg.bitrate.max.bps";
	private static final String NOMINAL_BITRATE_KEY = "ogg.bitrate.nominal.bps";

	// holds page header for vorbis file
	private OggSHeader header;

	// size of one Ogg-page header in bytes
	private static int pageHeaderSize = 27;

	// hold the current byte position in file
	private int bytePosition;

	// holds the PTS in microseconds of the current page
	private long timeUs;

	// key is the time stamp the value is the byte position
	private Hashtable seekTable;

	private int sampleRate;

	private long fileSize;

	// MIN_SEEK_POINTS and SEEK_SPACING are used to determine how much time we
	// should spend inspecting the file to build the seek table.
	static final int SEEK_SPACING = 500;
	static final int MIN_SEEK_POINTS = 1000;

	private long duration;

	public VorbisSeekTable()
	{

	}

	public VorbisSeekTable(RandomAccessFile raf, long fileSize, long duration)
	{
		super(raf);
		seekTable = new Hashtable();
		this.fileSize = fileSize;
		this.duration = duration;
	}

	/**
	 * Reads one page header from the file and records its time stamp and byte
	 * position in the seek table.
	 * 
	 * @return true if a valid page header was read, false at the end of the
	 *         data or for an invalid header.
	 */
	boolean readPage()
	{
		// reads the bytes that make up the page header
		byte[] pageHeaderByteArray = new byte[pageHeaderSize];

		// read the page header
		int in_bytes = read(pageHeaderByteArray, 0, pageHeaderByteArray.length);
		if (in_bytes == -1) // end of data
		{
			return false;
		}

		boolean validPageHeader;

		// create the page header as a bit reader from the bytes we read
		header = new OggSHeader(pageHeaderByteArray, this);

		// parse the headers data
		validPageHeader = header.parseHeader();

		// granule position, converted to microseconds when the sample rate is
		// known
		timeUs = header.getGranulePos();

		if (0 < sampleRate)
			timeUs = (timeUs * 1000000) / sampleRate;

		if (0 == timeUs)
			seekTable.put(new Long(0), new Long(0));
		else
			seekTable.put(new Long(timeUs), new Long(bytePosition)); // build a
																		// seek
																		// table

		// mark that we read this page
		bytePosition += header.getOggsPageSize();

		// return true if we got a valid page header and our read from the
		// stream was successful
		return (validPageHeader && in_bytes > -1) ? true : false;
	}

	Map buildSeekTable()
	{
		int seekTableIndex = 0;
		int nsamples = 0;

		// small files get a seek point whenever the time passes the next
		// multiple of SEEK_SPACING, large files get one every
		// significanTimeLapsInSec pages

		int significanTimeLapsInSec = 0; // time in seconds
		int minSeekPoints = 0; // set when the file is small

		if (MIN_SEEK_POINTS > (int) (fileSize / SEEK_SPACING))
			minSeekPoints = 1;
		else
			// for large files
			significanTimeLapsInSec = Math.max(1, (int) (duration / 1000.0f));

		// holds the page header data

		boolean validPageHeader;

		// reads the bytes that make up the page header
		byte[] pageHeaderByteArray = new byte[pageHeaderSize];

		while (true)
		{
			boolean newSeekPoint = false;

			try
			{
				// read the page header
				int in_bytes = read(pageHeaderByteArray, 0, pageHeaderByteArray.length);
				if (in_bytes == -1) // end of data
				{
					seekTable.put(new Long(timeUs), new Long(bytePosition));
					break;
				}

				// create the page header as a bit reader from the bytes we read
				header = new OggSHeader(pageHeaderByteArray, this);

				// parse the headers data
				validPageHeader = header.parseHeader();

				// granule position, converted to microseconds when the sample
				// rate is known
				timeUs = header.getGranulePos();

				if (0 < sampleRate)
					timeUs = (timeUs * 1000000) / sampleRate;

				if (0 == seekTableIndex) // always use the first element
				{
					newSeekPoint = true;
					nsamples++;
				} else
				{
					if (0 != minSeekPoints)
					{
						if ((timeUs % (SEEK_SPACING * nsamples)) != timeUs)
						{
							newSeekPoint = true;
							nsamples++;
						}
					} else
					{
						if ((seekTableIndex % significanTimeLapsInSec) == 0)
							newSeekPoint = true;
					}
				}

				if (newSeekPoint)
					seekTable.put(new Long(timeUs), new Long(bytePosition)); // build
																				// a
																				// seek
																				// table

				// mark that we read this page
				bytePosition += header.getOggsPageSize();

				if (!(validPageHeader && in_bytes > -1 && header.getOggsPageSize() > 0))
				{
					if (!newSeekPoint) // Add the last timeUs and position
										// to the seek table
					{
						seekTable.put(new Long(timeUs), new Long(bytePosition));
					}
					break;
				}

				seekTo(bytePosition); // move the current file position at the
										// start of the next
										// page
			} catch (Exception e)
			{
				AudioLogger.traceErr("Vorbis", "Exception during extracting vorbis seek info");
				break;
			}
			seekTableIndex++;
		}

		return seekTable;
	}

	/**
	 * The method copies the bitrate info (as long values) of the source hashmap
	 * to specific keys in the target hashmap. It uses IAudioData keys for the
	 * target.
	 */
	public static void copyBitrateInfo(Map target, Map source)
	{
		// process the maximum bitrate
		Integer maxBitrate = (Integer) source.get(MAX_BITRATE_KEY);
		if (maxBitrate != null)
		{
			target.put(IAudioData.AUDIO_FILE_BITRATE_UPPER, new Long(maxBitrate.longValue()));
		}

		// process the normal bitrate
		Integer normBitrate = (Integer) source.get(NOMINAL_BITRATE_KEY);
		if (normBitrate != null)
		{
			target.put(IAudioData.AUDIO_FILE_BITRATE_NOMINAL, new Long(normBitrate.longValue()));
		}

		// process the minimum bitrate
		Integer minBitrate = (Integer) source.get(MIN_BITRATE_KEY);
		if (minBitrate != null)
		{
			target.put(IAudioData.AUDIO_FILE_BITRATE_LOWER, new Long(minBitrate.longValue()));
		}
	}

	public static long estimateDuration(RandomAccessFile raf)
	{
		return 0; // duration estimation is not done for Vorbis
	}

	public static Map extractSeekTable(RandomAccessFile raf, int sampleRate, long fileSize, long duration)
	{
		VorbisSeekTable vorbisVorbisSeekTable = new VorbisSeekTable(raf, fileSize, duration);
		vorbisVorbisSeekTable.sampleRate = sampleRate;
		return vorbisVorbisSeekTable.buildSeekTable();
	}
}
