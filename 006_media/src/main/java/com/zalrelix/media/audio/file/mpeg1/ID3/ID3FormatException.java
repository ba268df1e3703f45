/*
 * An empty checked exception, adding nothing to Exception.
 */
package com.zalrelix.media.audio.file.mpeg1.ID3;

public class ID3FormatException extends Exception {
}
