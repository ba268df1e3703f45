package com.zalrelix.media.audio.file.mpeg1.ID3;

/**
 * Thrown during decompression of compressed ID3v2 frame data.
 */
public class InflateException extends Exception {
}
