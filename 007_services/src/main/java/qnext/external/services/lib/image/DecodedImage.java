package qnext.external.services.lib.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Result of a decode: encoded bytes, a decoded image, or both. getImage decodes the bytes on first
 * use when only they are set.
 */
public class DecodedImage {
	private byte[] data;
	private Image image;

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getBytes() {
		return data;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	/**
	 * Null when there is neither an image nor bytes that ImageIO can read.
	 */
	public synchronized Image getImage() {
		if (null == image && null != data && data.length > 0) {
			try {
				BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data));
				image = decoded;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return image;
	}
}
