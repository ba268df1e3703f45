package qnext.external.services.lib.image;

import java.awt.Graphics2D;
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
	private ImageRenderer renderer;

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getBytes() {
		return data;
	}

	/** The encoded bytes, as getBytes. */
	public byte[] getData() {
		return data;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	/**
	 * Null when there is neither an image nor bytes that ImageIO can read. An image set that is
	 * not a BufferedImage is drawn into one.
	 */
	public synchronized BufferedImage getImage() {
		if (null == image && null != data && data.length > 0) {
			try {
				BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data));
				image = decoded;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (null != image && !(image instanceof BufferedImage)) {
			BufferedImage buffered = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = buffered.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = buffered;
		}
		return (BufferedImage) image;
	}

	/**
	 * The renderer that draws regions of this image.
	 */
	public synchronized ImageRenderer getRenderer() {
		if (null == renderer) {
			renderer = new ImageRenderer(this);
		}
		return renderer;
	}

	/**
	 * Lets go of the image and the bytes.
	 */
	public synchronized void destroy() {
		if (null != image) {
			image.flush();
		}
		image = null;
		data = null;
	}
}
