package qnext.external.services.lib.image.decoder;

import javax.imageio.ImageIO;

import qnext.external.services.lib.image.format.ImageFormat;

/**
 * Which files the image decoders open: JPEG files (the native engine), and the other image
 * formats that ImageIO reads.
 */
public final class ImageDecoders
{
	private ImageDecoders()
	{
	}

	/**
	 * Whether the file at path, by its extension, is an image the decoders can open.
	 */
	public static boolean isSupported(String path)
	{
		ImageFormat format = ImageFormat.fromPath(path);
		if (ImageFormat.JPEG == format)
			return true;
		if (ImageFormat.UNKNOWN == format || ImageFormat.NONE == format || ImageFormat.PRIMARY == format)
			return false;
		return ImageIO.getImageReadersBySuffix(path.substring(path.lastIndexOf('.') + 1)).hasNext();
	}
}
