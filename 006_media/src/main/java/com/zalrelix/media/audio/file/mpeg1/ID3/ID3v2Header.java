package com.zalrelix.media.audio.file.mpeg1.ID3;

import com.zalrelix.media.audio.codecs.share.AudioLogger;
import com.zalrelix.media.audio.util.ByteCodec;

import java.io.IOException;
import java.io.InputStream;

/**
 * A class representing an ID3v2 tag header. This includes the template version,
 * revision, flags and the tag size.
 */
public class ID3v2Header {

    /*
     * Instance variables define all the attributes of a tag header.
     */
    int majorVersion = 0;
    int revision = 0;
    boolean unsynchronised = false;
    boolean extendedHeader = false;
    boolean experimental = false;
    boolean footer = false;
    int tagSize = 0;

    /**
     * Enumerated header flags
     */
    private static final int UNSYNC_FLAG      = 0x80;
    private static final int EXT_HEADER_FLAG  = 0x40;
    private static final int EXPERIMENTAL_FLAG= 0x20;
    private static final int FOOTER_FLAG      = 0x10;

    /**
     * Create an ID3v2 tag header with the specified version, flags and tag size values.
     *
     * @param majorVersion The ID3v2 major version number, between 0 and 255.
     * @param revision     The ID3v2 revision number, no more than one byte long.
     * @param unsynch      True if the tag is unsynchronised, false otherwise.
     * @param extHdr       True if an extended header exists, false otherwise.
     * @param experimental True if the tag is strictly experimental, false otherwise.
     * @param size         The tag size value.
     * @throws IllegalArgumentException if majorVersion outside the range 0<=version<=255 or if revision outside the range 0<=revision<=255.
     * @see #read(InputStream)
     */
  public ID3v2Header(int majorVersion, int revision, boolean unsynch,
                       boolean extHdr, boolean experimental, int size) {
        if(majorVersion<0||majorVersion>255){
          throw new IllegalArgumentException();
        }
        if(revision<0||revision>255){
          throw new IllegalArgumentException();
        }
        
    this.majorVersion = majorVersion;
    this.revision = revision;
    this.unsynchronised=unsynch;
    this.extendedHeader=extHdr;
    this.experimental=experimental;
    this.tagSize=size;
    }

    /**
     * Create an ID3v2 tag header with values read from an input stream.
     *
     * @param in an input stream.
     * @throws IOException, ID3v2Exception
     * @see #read(InputStream)
     */
    public ID3v2Header(InputStream in) throws ID3v2Exception, IOException {
        read(in);
    }

    /**
     * Read the tag header information from an input stream. This method reads
     * the first 10 bytes of the stream, verifies that it is an ID3v2 tag header,
     * and sets the attributes of this header accordingly.
     *
     * @param in an input stream.
     * @throws IOException, ID3v2Exception
     * @see #ID3v2Header(InputStream)
     */
    public void read(InputStream in) throws ID3v2Exception, IOException {
        byte[] header = new byte[10];
        int flagMask = 0;

        in.readNBytes(header, 0, header.length);
        if(!isValidHeader(header)) {
            throw new ID3v2Exception(4);
        }
        majorVersion = (header[3]&0xFF);
        revision = (header[4]&0xFF);
        switch (majorVersion) {
            case 2:
                flagMask = 0xA0; // 1010 0000
                break;
            case 3:
                flagMask = 0xE0; // 1110 0000
                break;
            case 4:
                flagMask = 0xF0; // 1111 0000
                break;
            default:
                throw new ID3v2Exception(1);
        }
        if ((flagMask&header[5]) != (header[5]&0xFF)) {
            AudioLogger.traceWarn("Mpeg", new ID3v2Exception(12,
                                "Illegal flags in tag header (version = " + majorVersion
                                + "; revision = " + revision
                                + "; flag byte = " + Integer.toHexString(header[5]&0xFF)
                                + ")"));
        }
        unsynchronised = ((header[5]&UNSYNC_FLAG)!=0);
        extendedHeader = ((header[5]&EXT_HEADER_FLAG)!=0);
        experimental = ((header[5]&EXPERIMENTAL_FLAG)!=0);
        footer = ((header[5]&FOOTER_FLAG)!=0);
        tagSize = (int) ByteCodec.bytesToLongBits(header,6, 4, true);
    }

    /**
     * Return true if the argument is a valid ID3v2 tag header. The first three
     * bytes must be the ASCII string "ID3". The next two bytes are the major and
     * minor version number respectively, each of which must be less than 0xFF.
     * Finally, the last four bytes in the header must have the highest
     * bit equal to zero; this 28-bit number is the tag size.
     *
     * @param header a 10-byte array containing the first ten bytes read from a stream.
     */
    public static boolean isValidHeader(byte[] header) {
        if(header.length!=10) return false;
        if(header[0]!='I'||header[1]!='D'||header[2]!='3') return false;
        if(header[3]==(byte)0xFF||header[4]==(byte)0xFF) return false;
        if((header[6]&0xFF)>=0x80||(header[7]&0xFF)>=0x80
            ||(header[8]&0xFF)>=0x80||(header[9]&0xFF)>=0x80) return false;
        return true;
    }

    /**
     * Return true if the ID3v2 tag is unsynchronised.
     */
    public boolean isUnsynchronised() {
        return unsynchronised;
    }

    /**
     * Set the ID3v2 tag's unsynchronisation state.
     *
     * @param state true if the tag is unsynchronised, false otherwise.
     */
    public void setUnsynchronised(boolean state) {
        unsynchronised = state;
    }

    /**
     * Return true if an extended ID3v2 tag header exists.
     */
    public boolean hasExtendedHeader() {
        return extendedHeader;
    }

    /**
     * Return true if the ID3v2 tag contains a footer.
     */
    public boolean hasFooter() {
        return footer;
    }

    /**
     * Set the ID3v2 tag footer flag.
     *
     * @param enabled boolean indicating if the tag has a footer.
     */
    public void setFooter(boolean enabled) {
        footer = enabled;
    }

    /**
     * Set the ID3v2 tag extended header flag.
     *
     * @param enabled boolean indicating if the tag has an extended header.
     */
    public void setExtendedHeader(boolean enabled) {
        extendedHeader = enabled;
    }

    /**
     * Return true if the ID3v2 tag is experimental.
     */
    public boolean isExperimental() {
        return experimental;
    }

    /**
     * Set the ID3v2 tag experimental state.
     *
     * @param isExperimental boolean indicating if the tag is experimental.
     */
    public void setExperimental(boolean isExperimental) {
        experimental = isExperimental;
    }

    /**
     * Access the tag 'size' attribute. This attribute is the tag size (in bytes)
     * excluding the header and excluding any footer that might be appended to
     * the tag.
     */
    public int getTagSize() {
        return tagSize;
    }

    /**
     * Sets the tag 'size' attribute. The 'size' attribute represents the tag
     * size (in bytes) excluding the header and excluding any footer that might be
     * appended to the tag.
     *
     * @param tagSize total size of the ID3v2 tag.
     */
   public void setTagSize(int tagSize) {
        this.tagSize = tagSize;
    }

    /**
     * Returns the ID3v2 major version field identified by this tag header.
     */
    public int getMajorVersion() {
        return majorVersion;
    }

    /**
     * Returns the ID3v2 revision field identified by this tag header.
     */
    public int getRevision() {
        return revision;
    }

  /**
   * Create a byte array to represent the ID3v2 tag header. This method should
   * be used to add a new ID3v2 header to an MPEG file, or to update an existing
   * header if modifications are made.
   *
   * @return a 10-byte array containing the bytes needed to write an ID3v2 header.
   */
  public byte[] toBytes(){
    byte[] bytes = new byte[10];
    bytes[0]='I';
    bytes[1]='D';
    bytes[2]='3';
    bytes[3]=(byte)majorVersion;
    bytes[4]=(byte)revision;
    int flag=0;
    if(unsynchronised) flag|=UNSYNC_FLAG;
    if(extendedHeader) flag|=EXT_HEADER_FLAG;
    if(experimental) flag|=EXPERIMENTAL_FLAG;
    if(footer) flag|=FOOTER_FLAG;
    bytes[5]=(byte)flag;
    System.arraycopy(ByteCodec.toBytesBits(tagSize,4,true),0,bytes,6,4);
    return bytes;
  }
}
