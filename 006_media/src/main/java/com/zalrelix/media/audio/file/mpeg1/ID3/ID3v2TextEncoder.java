package com.zalrelix.media.audio.file.mpeg1.ID3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A class is used to encode text into a form suitable for storing in ID3v2 frames.
 */
public class ID3v2TextEncoder {

    /**
     * Encoding values; -1 is treated like Latin-1.
     */
    public static final byte ENCODING_LATIN1_ALT = -1;
    public static final byte ENCODING_LATIN1 = 0;
    public static final byte ENCODING_UTF16 = 1;
    /*
     * Storage for the encoded text.
     */
    protected ByteArrayOutputStream buffer;
    /**
     * The required encoding.
     */
    protected byte encoding;

    /**
     * Create a new encoder to encode text using the specified ID3v2 text encoding.
     *
     * @param enc specifies the encoding to be used, either UTF-16 or Latin-1.
     */
    public ID3v2TextEncoder(byte enc) {
        buffer = new ByteArrayOutputStream();
        encoding = enc;
        writeEncodingByte();
    }

    /**
     * Create a new encoder to encode text using the specified ID3v2 text encoding
     * and an approximation of the space required. This allows the buffer
     * to be correctly sized if the approximate space required to store the
     * text string is known in advance.
     *
     * @param enc    specifies the encoding to be used, either UTF-16 or Latin-1.
     * @param length is the approximate maximum length in bytes of the text to be stored.
     */
    public ID3v2TextEncoder(byte enc, int length) {
        buffer = new ByteArrayOutputStream(length + 1);
        encoding = enc;
        writeEncodingByte();
    }

    /**
     * Write a single byte to the encoded result.
     *
     * @param b the byte value to be written to the stream.
     */
    public void writeByte(byte b) {
        buffer.write(b);
    }

    /**
     * Write an array of bytes to the encoded result.
     *
     * @param bArr the byte array to be written to the stream.
     */
    public void writeBytes(byte[] bArr) {
        buffer.write(bArr, 0, bArr.length);
    }

    /**
     * Write a string to the encoded result. Note that this class does not
     * insert or interpret any separators or line terminators in the string.
     *
     * @param str the text string to be encoded and written.
     */
    public void writeString(String str) {
        byte[] byteVals = null;
        switch (encoding) {
            case ENCODING_LATIN1_ALT:
            case ENCODING_LATIN1:
                try {
                    byteVals = str.getBytes("ISO-8859-1");
                } catch (UnsupportedEncodingException ex) {
                }
                //Assume ~never happens
                break;
            case ENCODING_UTF16:
                try {
                    byteVals = str.getBytes("UTF-16LE");
                    //We want to always include FEFF for UTF16.
                    buffer.write(0xFF);
                    buffer.write(0xFE);
                } catch (UnsupportedEncodingException ex) {
                }
                //Still assume ~never happens
                break;
        }
        try {
            buffer.write(byteVals);
        } catch (IOException ex) {
        }
    }

    /**
     * Get the encoded text as a byte array.
     */
    public byte[] toByteArray() {
        return buffer.toByteArray();
    }

    /**
     * Every text frame must start with a single byte which indicates the encoding.
     * Thus, every class extending <code>ID3v2TextEncoder</code> inserts the encoding
     * byte as the first byte of the buffer.
     */
    protected void writeEncodingByte() {
        switch (encoding) {
            case ENCODING_LATIN1_ALT:
            case ENCODING_LATIN1:
                buffer.write(ENCODING_LATIN1);
                break;
            case ENCODING_UTF16:
                buffer.write(ENCODING_UTF16);
                break;
        }
    }
}
