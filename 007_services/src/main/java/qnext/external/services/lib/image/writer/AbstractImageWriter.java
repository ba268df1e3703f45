package qnext.external.services.lib.image.writer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an image, or a region of it, in the format the options name.
 */
public abstract class AbstractImageWriter {
	public abstract boolean write(BufferedImage image, WriteOptions options, OutputStream stream) throws ImageWriterException, IOException;

	public abstract boolean write(BufferedImage image, WriteOptions options, File file) throws ImageWriterException, IOException;
}
