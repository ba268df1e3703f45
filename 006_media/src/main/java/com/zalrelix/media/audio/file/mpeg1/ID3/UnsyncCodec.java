package com.zalrelix.media.audio.file.mpeg1.ID3;

import java.io.ByteArrayOutputStream;

/**
 * The ID3v2 unsynchronisation scheme: a zero byte is put after each 0xFF that is followed by a
 * zero or by a byte of the form 111xxxxx, and after a 0xFF at the end, so that the data holds no
 * false MPEG sync.
 */
final class UnsyncCodec {

    private UnsyncCodec() {
    }

    /**
     * @return the unsynchronised data, or null if the data needs no unsynchronisation
     */
    static byte[] encode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
        boolean changed = false;
        for (int i = 0; i < data.length; i++) {
            out.write(data[i]);
            if (data[i] == (byte) 0xFF
                    && (i == data.length - 1 || data[i + 1] == 0 || (data[i + 1] & 0xE0) == 0xE0)) {
                out.write(0);
                changed = true;
            }
        }
        return changed ? out.toByteArray() : null;
    }

    /**
     * @return the data with the zero after each 0xFF removed, or null if there is none
     */
    static byte[] decode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        boolean changed = false;
        for (int i = 0; i < data.length; i++) {
            out.write(data[i]);
            if (data[i] == (byte) 0xFF && i + 1 < data.length && data[i + 1] == 0) {
                i++;
                changed = true;
            }
        }
        return changed ? out.toByteArray() : null;
    }
}
