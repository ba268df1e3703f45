/*
 * Builds seek tables that map a key on a scale running to about fileSamplesLength *
 * MILLIS_PER_SECOND to a byte offset in the file, stored as Long pairs in a Hashtable.
 * buildSeekTable chooses by encoding: for AAC it walks MP4 atoms down to the stsz sample-size box,
 * and for WMA it walks ASF header objects and then steps through data packets. If either parser
 * throws IOException, it falls back to evenly spaced entries. The parsers read from the
 * RandomAccessFile's current pointer and move it, so where the pointer stands on entry matters.
 */
package com.zalrelix.media.audio.file.seek;

import com.zalrelix.media.audio.codecs.sampled.file.smart.SmartEncoding;
import com.zalrelix.media.audio.codecs.share.AudioLogger;
import com.zalrelix.media.audio.file.IAudioData;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

public class SeekTables {

    private static final String BITRATE_KEY = "bitrate";
    private static final int MILLIS_PER_SECOND = 1000;
    /**
     * The key scale divided by this value gives the number of linear entries, so consecutive keys
     * end up about CHUNK_BITS apart.
     */
    private static final long CHUNK_BITS = 500000;
    private static final byte[] ASF_HEADER_GUID = new byte[]
        {(byte) 0x30, (byte) 0x26, (byte) 0xB2, (byte) 0x75, (byte) 0x8E, (byte) 0x66, (byte) 0xCF, (byte) 0x11,
        (byte) 0xA6, (byte) 0xD9, (byte) 0x00, (byte) 0xAA, (byte) 0x00, (byte) 0x62, (byte) 0xCE, (byte) 0x6C};
    private static final byte[] ASF_FILE_PROPS_GUID = new byte[]
        {(byte) 0xA1, (byte) 0xDC, (byte) 0xAB, (byte) 0x8C, (byte) 0x47, (byte) 0xA9, (byte) 0xCF, (byte) 0x11,
        (byte) 0x8E, (byte) 0xE4, (byte) 0x00, (byte) 0xC0, (byte) 0x0C, (byte) 0x20, (byte) 0x53, (byte) 0x65};
    private static final String ATOM_MDAT = "mdat";
    private static final String ATOM_MOOV = "moov";
    private static final String ATOM_TRAK = "trak";
    private static final String ATOM_MDIA = "mdia";
    private static final String ATOM_MINF = "minf";
    private static final String ATOM_STBL = "stbl";
    private static final String ATOM_STSZ = "stsz";
    private static final boolean VERBOSE = false;
    
	
	/**
	 * The codec result is returned even when it is null, and only an IOException from that path
	 * leads to the linear table. Null comes back if the linear table also throws.
	 */
	public @SuppressWarnings("rawtypes") static Map buildSeekTable(
	        RandomAccessFile rafInputStream, long fileSamplesLength, AudioFormat.Encoding encoding)  {

        try {
            return buildSeekTableByCodec(rafInputStream, fileSamplesLength, encoding);
        } catch (IOException ex) {
            AudioLogger.traceWarn("Smart", ex);
        }
        
        try {
            return buildLinearSeekTable(rafInputStream, fileSamplesLength);
        } catch (IOException ex) {
            AudioLogger.traceErr("Smart", ex);
        }

        return null;
    }

    private static @SuppressWarnings("rawtypes") Map buildSeekTableByCodec(RandomAccessFile rafInputStream,
            long fileSamplesLength, AudioFormat.Encoding encoding) throws IOException {

        if(SmartEncoding.isAAC(encoding)) {
            return buildAacSeekTable(rafInputStream, fileSamplesLength);
        } 

        if (SmartEncoding.isWMA(encoding)) {
            return buildWmaSeekTable(rafInputStream, fileSamplesLength);
        }

        // Any other encoding gives null, which buildSeekTable returns as is.
        return null;
    }

    private static @SuppressWarnings("rawtypes") Map buildLinearSeekTable(RandomAccessFile rafInputStream,
            long fileSamplesLength) throws IOException {

        Hashtable seekTable = new Hashtable();
        long fileLength = rafInputStream.length();

        // Example: fileSamplesLength 1,000,000 gives 1,000,000,000 / 500,000 = 2000 entries. With
        // a 4,000,000-byte file, deltaHash is 500,000 and deltaPos is 2000, so the entries are
        // (0,0), (500000,2000) and so on. Below 500 samples the count is 0 and the table stays
        // empty.
        long numPoints = (fileSamplesLength * MILLIS_PER_SECOND) / CHUNK_BITS;
        if (numPoints == 0) {
            return seekTable;
        }
        long hashPos = 0;
        long hashVal = 0;
        long deltaHash = (1 * fileSamplesLength * MILLIS_PER_SECOND) / numPoints;
        long deltaPos = fileLength / numPoints;

        for (int i = 0; i < numPoints; i++) {
            seekTable.put(new Long(hashVal), new Long(hashPos));
            hashVal += deltaHash;
            hashPos += deltaPos;
            if (hashPos > rafInputStream.length()) {
                break;
            }
        }

        return seekTable;
    }

    // Finds the next Atom with the given name.
    // File pointer must be at current offset of an Atom Size.
    // Leaves File Pointer after atom name.
    private static long findAtom(RandomAccessFile rafInputStream, String atomName) throws IOException {
        if (rafInputStream == null) {
            return -1;
        }
        int numReadBytes = 0;
        long curPos;
        byte[] atom = new byte[4];
        // Reads the big-endian size and name of the atom at the pointer. That atom's name is never
        // compared; matching starts with the atom after it.
        long atomSize = (long) rafInputStream.readInt();

        numReadBytes = rafInputStream.read(atom);

        // A size of 0 ends the walk, and the pointer after the last name read is returned whether
        // or not that name matched.
        while (atomSize != 0) {
            long sizeAndAtom = 8;
            // A size of 1 means a 64-bit size follows the name, so the header already read grows
            // from 8 to 16 bytes.
            if (atomSize == 1) {
                atomSize = rafInputStream.readLong();
                sizeAndAtom += 8;
            }
            // Subtracting the header just read gives the atom's start, and adding atomSize to it
            // lands on the next atom's size field. A target outside the file ends the search with
            // -1.
            curPos = rafInputStream.getFilePointer()+atomSize - sizeAndAtom;
            if (curPos > 0 && curPos < rafInputStream.length())  {
                rafInputStream.seek(curPos);
            } else {
                numReadBytes = -1;
                break;
            }
            atomSize = (long) rafInputStream.readInt();
            numReadBytes = rafInputStream.read(atom);
            if (numReadBytes <= 0 || (new String(atom, 0, 4)).equalsIgnoreCase(atomName)) {
                break;
            }
        }
      
        if (numReadBytes> 0) {
            // The pointer is left at the found atom's first child, so the next call searches
            // inside it.
            return rafInputStream.getFilePointer();
        } else  {
        	return -1;
        }
    }

    private static  @SuppressWarnings("rawtypes") Map buildAacSeekTable(RandomAccessFile rafInputStream, long fileSamplesLength) throws IOException {
        
        // The mdat search starts from the pointer as it stands on entry, which must be at an atom
        // size field. The offset just past the name becomes the first sample's byte position.
        long mdatOffset= findAtom(rafInputStream, ATOM_MDAT);
        if (mdatOffset <= 0){
        	throw new IOException("mdat not found");
        }
        long hashPos, hashVal, sampleSize;
        long deltaHash, numSamples, deltaPos, numPoints, chunk;
		Hashtable seekTable = new Hashtable();
        seekTable.put(new Long(0), new Long(0));

        // Rewinds the file, then each call goes one level deeper, through moov, trak, mdia, minf
        // and stbl, down to stsz.
        rafInputStream.seek(0);
        if (findAtom(rafInputStream, ATOM_MOOV) <= 0) {
        	throw new IOException("moov not found");
        }
        if (findAtom(rafInputStream, ATOM_TRAK) <= 0) {
        	throw new IOException("trak not found");
        }
        if (findAtom(rafInputStream, ATOM_MDIA) <= 0) {
        	throw new IOException("mdia not found");
        }
        if (findAtom(rafInputStream, ATOM_MINF) <= 0) {
        	throw new IOException("minf not found");
        }
        if (findAtom(rafInputStream, ATOM_STBL) <= 0) {
        	throw new IOException("stbl not found");
        }
        if (findAtom(rafInputStream, ATOM_STSZ) <= 0) {
        	throw new IOException("stsz not found");
        }

		// Skips the box's version and flags, then reads the uniform sample size (0 when sizes
		// vary) and the sample count.
		rafInputStream.skipBytes(4);
        sampleSize = (long) rafInputStream.readInt();
        numSamples = (long) rafInputStream.readInt();
        // Keeps about one entry per thousand samples. For example, 4000 samples give 4.5,
        // truncated to 4, so every fourth sample is recorded. Below 500 samples chunk is 0 and
        // every sample gets an entry.
        chunk = (long) (((float) numSamples / (float) MILLIS_PER_SECOND) + 0.5f);

        numPoints = numSamples;
        hashPos = mdatOffset;
        // Starting at 1 keeps the first sample entry from replacing the (0,0) entry.
        hashVal = 1;

        // Example: fileSamplesLength 10,000 and 4000 samples give deltaHash 10,000,000 / 4000 =
        // 2500, so the recorded keys are 1, 10001, 20001 and so on.
        deltaHash = (1 * fileSamplesLength * MILLIS_PER_SECOND) / numPoints;
        deltaPos = sampleSize;
        if (sampleSize > 0) {
            for (int i = 0; i < numPoints; i++) {
                if (chunk == 0 || (i % chunk == 0)) {
                    seekTable.put(new Long(hashVal), new Long(hashPos));
                }
                hashVal += deltaHash;
                hashPos += deltaPos;
                if (hashPos > rafInputStream.length()) {
                    break;
                }
            }
        } else {
            // Sample sizes differ, one entry per sample follows
            for (int i = 0; i < numPoints; i++) {
                // Each table entry is a sample's size, added to the offset only after that
                // sample's entry is stored.
                sampleSize = rafInputStream.readInt();
                if (chunk == 0 || (i % chunk == 0)) {
                    seekTable.put(new Long(hashVal), new Long(hashPos));
                }
                hashVal += deltaHash;
                hashPos += sampleSize;
                if (hashPos > rafInputStream.length()) {
                    break;
                }
            }
        }
        return seekTable;
    }

     private static @SuppressWarnings("rawtypes") Map buildWmaSeekTable(RandomAccessFile rafInputStream, long fileSamplesLength) throws IOException {
        long numPoints, deltaHash, hashPos, hashVal, unPackedPayloadSize;
        int numReadBytes, sizeByte, sizeType;
        long dataObjectStartOffset, lval64;
        long numDataPackets;
        byte[] guid = new byte[16];
        int maxPacketSize;
        byte byte1;

        // Reads the first GUID at the current pointer; a mismatch returns null.
        numReadBytes = rafInputStream.read(guid);
        if (Arrays.equals(guid, ASF_HEADER_GUID)) {
            Hashtable seekTable = new Hashtable();
            seekTable.put(new Long(0), new Long(0));

            // The header object's size is the offset of the data object
            lval64 = Long.reverseBytes(rafInputStream.readLong());
            // ASF integers are little-endian. This offset holds only when the header object starts
            // at byte 0.
            dataObjectStartOffset = lval64;
            // Skip the object count and the reserved bytes
            rafInputStream.skipBytes(6);
            numReadBytes = rafInputStream.read(guid);

            while (numReadBytes > 0 && !Arrays.equals(guid, ASF_FILE_PROPS_GUID)) {
                lval64 = Long.reverseBytes(rafInputStream.readLong());
                // The object size includes the 24 GUID and size bytes already read, so an object
                // of size 100 skips 76 bytes.
                sizeByte=(int)lval64-24;
                rafInputStream.skipBytes(sizeByte);
                numReadBytes = rafInputStream.read(guid);
            }
            // This EOFException reaches buildSeekTable as an IOException, which switches to the
            // linear table.
            if (numReadBytes <= 0) {
                throw new EOFException("ASF EOF reached, File Properties Object not found");
            }
            rafInputStream.skipBytes(80);
            // This value is used whenever a packet header gives no length.
            maxPacketSize = Integer.reverseBytes(rafInputStream.readInt());
            // Skips the data object's GUID, size and file ID to reach its packet count. The 2
            // bytes after the count are then skipped, leaving the pointer on the first packet.
            rafInputStream.seek(dataObjectStartOffset + 16 + 8 + 16);
            lval64 = Long.reverseBytes(rafInputStream.readLong());
            numDataPackets = lval64;
            rafInputStream.skipBytes(2);

            numPoints = numDataPackets;
            hashPos = rafInputStream.getFilePointer();
            hashVal = 1;

            if (numPoints == 0) {
                throw new IOException("ASF data packet count unknown");
            }
            deltaHash = (1 * fileSamplesLength * MILLIS_PER_SECOND) / numPoints;
            do {
                seekTable.put(new Long(hashVal), new Long(hashPos));
                byte1 = rafInputStream.readByte();
                // When the top bit is set, the low four bits count error-correction bytes to skip
                // before the flags byte.
                if ((byte1 & 0x80) > 0) {
                    sizeByte = byte1 & 0x0f;
                    rafInputStream.skipBytes(sizeByte);
                    byte1 = rafInputStream.readByte();
                }
                // Bits 5 and 6 select the width of the packet length field: 0 means none, 1 one
                // byte, 2 two bytes, 3 four bytes.
                sizeType = (byte1 >> 5) & 0x03;
                rafInputStream.skipBytes(1);
                unPackedPayloadSize = readSizedInt(rafInputStream, sizeType);
                if (unPackedPayloadSize == 0) {
                    unPackedPayloadSize = maxPacketSize;
                }
                // Seeking from the packet start avoids counting the header bytes already read.
                rafInputStream.seek(hashPos+unPackedPayloadSize);
                hashPos = rafInputStream.getFilePointer();
                hashVal += deltaHash;
            } while (hashPos < rafInputStream.length());
            return seekTable;
        }
        return null;
    }

    /**
     * Type 0 or any unknown type reads nothing and returns 0.
     */
    private static int readSizedInt(RandomAccessFile rafInputStream, int sizeType) throws IOException {
        switch (sizeType) {
            case 1: return rafInputStream.readUnsignedByte();
            case 2: return Short.reverseBytes(rafInputStream.readShort());
            case 3: return Integer.reverseBytes(rafInputStream.readInt());
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
	public static void copyBitrate(@SuppressWarnings("rawtypes") Map fileProperties, @SuppressWarnings("rawtypes") Map audioProperties) {
        // If the bitrate is absent, fileProperties is left untouched. Otherwise the Integer is
        // widened to Long and stored under all three bitrate keys.
        Integer bitrate = (Integer) audioProperties.get(BITRATE_KEY);
        if (bitrate != null) {
            Long bitrateLong = new Long(bitrate.longValue());
            fileProperties.put(IAudioData.AUDIO_FILE_BITRATE_UPPER, bitrateLong);
            fileProperties.put(IAudioData.AUDIO_FILE_BITRATE_NOMINAL, bitrateLong);
            fileProperties.put(IAudioData.AUDIO_FILE_BITRATE_LOWER, bitrateLong);
        }
    }
    
    
    /**
     * Returns 0 without reading the file.
     */
    public static long getDataStart(RandomAccessFile rafInputStream) {
    	return 0;
    }
    
    
    @SuppressWarnings("unchecked")
	public static void putStreamable(@SuppressWarnings("rawtypes") Hashtable fileProperties, RandomAccessFile rafInputStream) {
        // Stores 0 as a Long without reading the file.
        fileProperties.put(IAudioData.AUDIO_FILE_STREAMABLE, 0l);
    }
}
