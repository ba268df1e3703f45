package qnext.external.services.lib.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import qnext.external.services.lib.image.format.ImageFormat;

/**
 * Saving images to files.
 */
public final class ImageFiles {
	/**
	 * The file to save to exists and may not be replaced; the message is its path.
	 */
	public static class FileExistsException extends IOException {
		public FileExistsException(String path) {
			super(path);
		}
	}

	private ImageFiles() {
	}

	/**
	 * Writes the image to the file in the format of its extension (JPEG when ImageIO writes no
	 * such format).
	 *
	 * @throws FileExistsException when the file exists and overwrite is not set
	 */
	public static void save(BufferedImage image, File file, boolean overwrite) throws IOException {
		if (file.exists() && !overwrite) {
			throw new FileExistsException(file.getPath());
		}
		String format = ImageFormat.fromPath(file.getName()).getName();
		if (!ImageIO.getImageWritersByFormatName(format).hasNext()) {
			format = ImageFormat.JPEG.getName();
		}
		BufferedImage toWrite = image;
		if (ImageFormat.JPEG.getName().equals(format) && image.getColorModel().hasAlpha()) {
			// JPEG holds no alpha: the image is drawn onto an opaque one first
			toWrite = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = toWrite.createGraphics();
			try {
				g.drawImage(image, 0, 0, null);
			} finally {
				g.dispose();
			}
		}
		if (!ImageIO.write(toWrite, format, file)) {
			throw new IOException("No writer for " + format + ": " + file.getPath());
		}
	}
}
