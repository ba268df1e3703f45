package com.zalrelix.media.audio.file.mpeg1.ID3;

import com.zalrelix.media.audio.codecs.share.AudioLogger;
import com.zalrelix.media.audio.util.ByteCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A class representing one frame (i.e. a block of meta-data) of ID3v2 data. Frames
 * are identified by a four character ID and have an optional data block. Note that
 * this is a low level implementation.
 */
public class ID3v2Frame {

    /**
     * Byte value used in the encoding byte for ID3v2 frame data. This indicates that 8 bit
     * characters are used, i.e. with Latin-1 coding.
     */
    public static final byte ENCODING_LATIN1 = 0;
    /**
     * Byte value used in the encoding byte for ID3v2 frame data. This indicates that a 16 bit
     * Unicode character set is used.
     */
    public static final byte ENCODING_UTF16 = 1;
    /**
     * Byte value used in the encoding byte for ID3v2 frame data. This indicates that a 16 bit
     * Unicode character set is used and that the byte order is Big Endian; this only applies to v2.4 of ID3.
     */
    public static final byte ENCODING_UTF16BE = 2;
    /**
     * Value which indicates that the frame does not exist or has no ID.
     */
    public static final String NO_FRAME_ID = null;

    /**
     * The frame ID, e.g. APIC (album art image) or TDRC (year).
     */
    private final String frameId;
    /**
     * Indicates whether the data in this frame has been unsynchronised. If so, the
     * original data will be restored by calling the getData() method.
     */
    private boolean unsynchronised;
    /**
     * The tag alter preservation flag as stored; when set, this frame should be discarded if the tag is altered.
     */
    private boolean tagAlterPreserved;
    /**
     * The file alter preservation flag as stored; when set, this frame should be discarded if the file is altered.
     */
    private boolean fileAlterPreserved;
    /**
     * Indicates whether this frame is intended to be read only.
     */
    private boolean readOnly;
    /**
     * If not null, indicates the ID of the encryption method.
     */
    private Byte encryptionByte;
    /**
     * Indicates whether the frame data is compressed.
     */
    private boolean compressed;
    /**
     * If not null, this is the group ID to which this frame belongs.
     */
    private Byte groupByte;
    /**
     * Caches the decoded data.
     */
    private byte[] decodedData;
    /**
     * A byte array representing the raw data of the frame as stored in the tag.
     */
    private byte[] rawData;
    /**
     * If present indicates the size of the real (decoded) data.
     */
    private Integer dataLength;
    /**
     * The ID3v2 specification version to which this frame conforms.
     */
    private final int version;

    /*
     * Flag masks, indexed by version - 3.
     */
    private final static int[] TAG_ALTER_MASKS = {0x80, 0x40};

    private final static int[] FILE_ALTER_MASKS = {0x40, 0x20};

    private final static int[] READ_ONLY_MASKS = {0x20, 0x10};

    private final static int[] COMPRESSION_MASKS = {0x80, 0x8};
    private final static int[] ENCRYPTION_MASKS = {0x40, 0x4};
    private final static int[] GROUPING_MASKS = {0x20, 0x40};

    private final static int[] UNSYNC_MASKS = {0x0, 0x2};

    //"If the compressed flag is set this one must be set too"
    private final static int[] DATA_LENGTH_MASKS = {0x0, 0x1};


    /**
     * Create a new ID3v2 frame.
     *
     * @param version the ID3v2 specification version to which this frame conforms.
     * @param id      the frames 4 character ID.
     * @param data    a byte array representing the data in this frame.
     */
    public ID3v2Frame(int version, String id, byte[] data) {
        this.version = version;
        this.frameId = id;

        this.rawData = data;
        this.decodedData = data;

        //For v2.4, the data may need unsynchronisation.
        if (version == 4) {
            byte[] desynchedData = UnsyncCodec.encode(data);
            //If it was unsync'ed, use THIS data instead and set the unsync flag.
            if (desynchedData != null) {
                unsynchronised = true;
                rawData = desynchedData;
            }
        }
    }

    /**
     * Create a new ID3v2 frame by reading one frame from an input stream.
     *
     * @param version   the ID3v2 specification version to which this frame conforms.
     * @param inputData the data about to be read which contains ONE ID3v2 frame.
     * @throws ID3v2Exception if the read data does not match the requested version.
     * @throws IOException    if the data cannot be read.
     */
    public ID3v2Frame(int version, InputStream inputData) throws IOException, ID3v2Exception {
        this.version = version;

        //Location in this array is where we will do everything.
        byte[] header = new byte[version == 2 ? 6 : 10];

        //Read the header. Since we know its all mandatory, this is easy.
        inputData.readNBytes(header, 0, header.length);

        //Some versions are actually only padding, so we have to distinguish here.
        if (header[0] == 0) {
            //We have ended up in some padding at the end, where this array should have just zeros.
            frameId = NO_FRAME_ID;
            return;
        }

        //Get what the id string is.
        int IDlength = 4;
        if (version == 2) {
            IDlength = 3;
        }
        String localFrameID = "";
        for (int pos = 0; pos < IDlength; ++pos) {
            localFrameID = localFrameID + (char) (header[pos] & 0xFF);
        }
        localFrameID = localFrameID.toString();
        if (!localFrameID.equalsIgnoreCase("MP3e")) {
            int size = (int) ByteCodec.bytesToLongBits(
                    header,
                    IDlength,
                    IDlength,
                    (version == 4)
            );
            if (size >= 0 && size < 2 * 1024 * 1024) {
                frameId = localFrameID;
            } else {
                //Something is off. The size was way too big.
                AudioLogger.traceWarn("Mpeg", "Invalid ID3v2 frame length: " + size, false);
                frameId = NO_FRAME_ID;
                return;
            }

            boolean groupingPresent = false;
            //Stuff for when we have flags. (All later versions except 2.2.)
            if (version > 2) {
                // Flag bit masks depend on ID3 version
                int minorVersion = version - 3;

                int statusMasks = TAG_ALTER_MASKS[minorVersion]
                        | FILE_ALTER_MASKS[minorVersion]
                        | READ_ONLY_MASKS[minorVersion];

                int formatMasks = COMPRESSION_MASKS[minorVersion]
                        | ENCRYPTION_MASKS[minorVersion]
                        | GROUPING_MASKS[minorVersion]
                        | UNSYNC_MASKS[minorVersion]
                        | DATA_LENGTH_MASKS[minorVersion];

                if (((statusMasks & header[8]) != (header[8] & 0xFF))
                        || ((formatMasks & header[9]) != (header[9] & 0xFF))) {
                    AudioLogger.traceWarn("Mpeg", new ID3v2Exception(
                            12,
                            "Illegal flags in frame header (version = " + version
                                    + "; flag bytes = " + Integer.toHexString(header[8] & 0xFF)
                                    + ", " + Integer.toHexString(header[9] & 0xFF) + ")"));
                }

                tagAlterPreserved = (header[8] & TAG_ALTER_MASKS[minorVersion]) != 0;
                fileAlterPreserved = (header[8] & FILE_ALTER_MASKS[minorVersion]) != 0;
                readOnly = (header[8] & READ_ONLY_MASKS[minorVersion]) != 0;

                compressed = (header[9] & COMPRESSION_MASKS[minorVersion]) != 0;
                boolean encryptionPresent = (header[9] & ENCRYPTION_MASKS[minorVersion]) != 0;
                groupingPresent = (header[9] & GROUPING_MASKS[minorVersion]) != 0;
                unsynchronised = (header[9] & UNSYNC_MASKS[minorVersion]) != 0;
                boolean dataLengthPresent = (header[9] & DATA_LENGTH_MASKS[minorVersion]) != 0;

                switch (version) {
                    case 3: {
                        if (compressed) {
                            byte[] tempArray = new byte[4];
                            inputData.readNBytes(tempArray, 0, tempArray.length);
                            dataLength = new Integer((int) (new ByteCodec(tempArray)).getValue());
                            size -= 4;
                        }
                        if (encryptionPresent) {
                            encryptionByte = new Byte((byte) inputData.read());
                            size--;
                        }
                        if (groupingPresent) {
                            groupByte = new Byte((byte) inputData.read());
                            size--;
                        }
                        break;
                    }
                    case 4: {
                        if (groupingPresent) {
                            groupByte = new Byte((byte) inputData.read());
                            size--;
                        }
                        if (encryptionPresent) {
                            encryptionByte = new Byte((byte) inputData.read());
                            size--;
                        }
                        if (dataLengthPresent) {
                            byte[] tempArray = new byte[4];
                            inputData.readNBytes(tempArray, 0, tempArray.length);
                            dataLength = new Integer(
                                    (int) ByteCodec.bytesToLongBits(tempArray, 0, 4, true));
                            size -= 4;
                        } else if (compressed) {
                            throw new ID3v2Exception(
                                    12,
                                    "Illegal flag combination in frame header:"
                                            + "data length indicator must be set if compression is set"
                                            + " (version = " + version
                                            + "; flag bytes = " + Integer.toHexString(header[8] & 0xFF)
                                            + ", " + Integer.toHexString(header[9] & 0xFF) + ")");
                        }
                        break;
                    }
                }
            } //Ends flag processing

            //Now just read the data in. Didn't have to actually do anything to unsync it here.
            if (size < 0) {
                throw new ID3v2Exception(
                        12,
                        "Frame length too small for the fields set in the frame header"
                                + " (version = " + version
                                + "; flag bytes = " + Integer.toHexString(header[8] & 0xFF)
                                + ", " + Integer.toHexString(header[9] & 0xFF) + ")");
            }
            rawData = new byte[size];
            inputData.readNBytes(rawData, 0, rawData.length);
        } else {
            frameId = NO_FRAME_ID;
            AudioLogger.traceWarn("Mpeg", "Invalid ID3v2 frame id: " + localFrameID, false);
        }
    } //ends constructor

    /**
     * Return the 4 character frame ID.
     */
    public String getId() {
        return frameId;
    }

    /**
     * Returns the read only flag of this frame.
     */
    public boolean isReadOnly() {
        return (readOnly);
    }

    /**
     * Returns true if the file alter preservation flag of this frame is not set.
     */
    public boolean isFileAlterPreserved() {
        return (!fileAlterPreserved);
    }

    /**
     * Returns true if the tag alter preservation flag of this frame is not set.
     */
    public boolean isTagAlterPreserved() {
        return (!tagAlterPreserved);
    }

    /**
     * Returns true if this ID3v2 frame's data has been unsynchronised. If so,
     * the getData() method will return the data with the unsynchronisation removed.
     */
    public boolean isUnsynchronised() {
        return unsynchronised;
    }

    /**
     * Returns true if this ID3v2 frame's data has been compressed. If so,
     * the getData() method will return the decompressed data.
     */
    public boolean isCompressed() {
        return this.compressed;
    }

    /**
     * Returns the encryption byte for this ID3v2 frame's data.
     * If the data is not encrypted, will be NULL.
     */
    public Byte getEncryptionByte() {
        return this.encryptionByte;
    }

    /**
     * Returns the group ID for this ID3v2 frame's data.
     * If the data does not belong to a group, will be NULL.
     */
    public Byte getGroupByte() {
        return this.groupByte;
    }

    /**
     * Returns the size of this frame (including the ID and size bytes).
     */
    public int getSize() {
        int size = 0;

        if (version != 2) {
            size = 10;
        } else {
            size = 6;
        }

        if (dataLength != null) {
            size += 4;
        }
        if (encryptionByte != null) {
            size += 1;
        }
        if (groupByte != null) {
            size += 1;
        }

        size += rawData.length;

        return size;
    }

    /**
     * Returns a byte array containing the ID3v2 frame's data. This method
     * removes any unsynchronisation and decompresses any compressed data.
     * Classes which implement specific ID3v2 frames should parse this array
     * and make the data available in a more easily accessible form.
     */
    public byte[] getData() throws ID3v2Exception, InflateException {
        if (decodedData == null) {
            if (encryptionByte != null) {
                throw new ID3v2Exception(13);
            } else {
                decodedData = rawData;
                if (unsynchronised) {
                    byte[] desync = UnsyncCodec.decode(decodedData);
                    //Assuming it worked, use it instead.
                    if (desync != null) {
                        decodedData = desync;
                    }
                }
                if (compressed) {
                    decodedData = ID3v2Frame.inflate(decodedData, dataLength == null ? -1 : dataLength.intValue());
                }
            }
        }
        return decodedData;
    }

    /**
     * Returns a byte array containing all the data in this ID3v2 frame forming
     * a complete frame as it would appear in a tag.
     */
    public byte[] toBytes() {
        byte[] totalFrame;
        int sizePos = 0, flagPos = 0, dataPos = 0;

        //How big is the total thing?
        int size = getSize();
        totalFrame = new byte[size];

        //No version differences here, the first part is the same.
        int IDlength = 4;
        if (version == 2) {
            IDlength = 3;
            //"Size" follows ID immediately.
            sizePos = 3;
            //Size is only 3 bytes, then we have the data.
            flagPos = 6;
        } else {
            sizePos = 4;
            //They have 2 bytes of flags.
            flagPos = 10;
        }

        //Write the ID into the front
        for (int pos = 0; pos < IDlength; pos++) {
            totalFrame[pos] = (byte) frameId.charAt(pos);
        }

        //Now write the size.
        System.arraycopy(
                ByteCodec.toBytesBits(
                        size - flagPos,
                        IDlength,
                        (version == 4)
                ), 0, totalFrame, sizePos, IDlength);

        //Over to pointer for later version specific stuff.
        dataPos = flagPos;

        //MAYBE add flags, etc.
        if (version > 2) {
            byte statusFlag = 0;
            byte formatFlag = 0;
            int minorVersion = version - 3;

            if (tagAlterPreserved) {
                statusFlag |= TAG_ALTER_MASKS[minorVersion];
            }
            if (fileAlterPreserved) {
                statusFlag |= FILE_ALTER_MASKS[minorVersion];
            }
            if (readOnly) {
                statusFlag |= READ_ONLY_MASKS[minorVersion];
            }

            totalFrame[8] = statusFlag;

            if (compressed) {
                formatFlag |= COMPRESSION_MASKS[minorVersion];
            }
            if (encryptionByte != null) {
                formatFlag |= ENCRYPTION_MASKS[minorVersion];
            }
            if (groupByte != null) {
                formatFlag |= GROUPING_MASKS[minorVersion];
            }
            if (unsynchronised) {
                formatFlag |= UNSYNC_MASKS[minorVersion];
            }
            if (dataLength != null) {
                formatFlag |= DATA_LENGTH_MASKS[minorVersion];
            }

            totalFrame[9] = formatFlag;

            // Keep the ordering consistent with the reading routine.
            switch (version) {
                case 3: {
                    if (dataLength != null) {
                        System.arraycopy(
                                ByteCodec.toBytes(
                                        dataLength.intValue(),
                                        4
                                ), 0, totalFrame, dataPos, 4);
                        dataPos += 4;
                    }
                    if (encryptionByte != null) {
                        totalFrame[dataPos] = encryptionByte.byteValue();
                        ++dataPos;
                    }
                    if (groupByte != null) {
                        totalFrame[dataPos] = groupByte.byteValue();
                        ++dataPos;
                    }
                    break;
                }
                case 4: {
                    if (groupByte != null) {
                        totalFrame[dataPos] = groupByte.byteValue();
                        ++dataPos;
                    }
                    if (encryptionByte != null) {
                        totalFrame[dataPos] = encryptionByte.byteValue();
                        ++dataPos;
                    }
                    if (dataLength != null) {
                        System.arraycopy(
                                ByteCodec.toBytesBits(
                                        dataLength.intValue(),
                                        4,
                                        true
                                ), 0, totalFrame, dataPos, 4);
                        dataPos += 4;
                    }
                    break;
                }
            }
        }

        //Whether proper version or no version, we should have gotten to the data position by now.
        System.arraycopy(rawData, 0, totalFrame, dataPos, rawData.length);

        return totalFrame;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {
            result = true;
        } else if (!(obj instanceof ID3v2Frame)) {
            result = false;
        } else {
            ID3v2Frame toTest = (ID3v2Frame) obj;
            if (this.frameId.equals(toTest.frameId)
                    && this.tagAlterPreserved == toTest.tagAlterPreserved
                    && this.fileAlterPreserved == toTest.fileAlterPreserved
                    && this.readOnly == toTest.readOnly
                    && this.compressed == toTest.compressed
                    && this.encryptionByte == toTest.encryptionByte
                    && this.groupByte == toTest.groupByte
                    && !(this.rawData == null && toTest.rawData != null)
                    && !(this.rawData != null && toTest.rawData == null)
                    && this.rawData.length == toTest.rawData.length) {
                if (this.rawData == null && toTest.rawData == null) {
                    result = true;
                } else {
                    result = true;
                    for (int i = 0; i < this.rawData.length; i++) {
                        if (this.rawData[i] != toTest.rawData[i]) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Inflate the data passed in the byte array.
     */
    private static byte[] inflate(byte[] deflated, int expectedSize)
            throws InflateException {
        int read = 0;
        byte[] inflatedTemp = new byte[1024];
        // The expected size is read from the file: start no larger than the deflated data, the buffer grows as it inflates.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(expectedSize <= 0 ? 1024 : Math.min(expectedSize, deflated.length));

        // Create the inflater and give it the data
        Inflater inf = new Inflater();
        inf.setInput(deflated);

        try {
            // Inflate
            do {
                read = inf.inflate(inflatedTemp);
                if (read <= 0) {
                    throw new InflateException();
                }
                baos.write(inflatedTemp, 0, read);
            } while (!inf.finished());
        } catch (DataFormatException dfe) {
            throw new InflateException();
        } finally {
            // End the inflation process
            inf.end();
        }
        // return the temporary byte array containing the inflated data
        return baos.toByteArray();
    }

}
