package qnext.external.services.lib.image;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Result of a decode: encoded bytes, a decoded image, or both. getImage decodes the bytes on first
 * use when only they are set; with neither, it shows the current canvas of its source.
 */
public class DecodedImage {
	private byte[] data;
	private Image image;
	private ImageRenderer renderer;
	private ImageCanvasOwner source;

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
	 * The owner of the canvas this image shows while it has no image or bytes of its own.
	 */
	public synchronized void setSource(ImageCanvasOwner source) {
		this.source = source;
	}

	public synchronized ImageCanvasOwner getBuffer() {
		return source;
	}

	/**
	 * Null when there is neither an image nor bytes that ImageIO can read. An image set that is
	 * not a BufferedImage is drawn into one.
	 */
	public synchronized BufferedImage getImage() {
		if (null == image && null == data && null != source) {
			ImageCanvas canvas = source.getImageBuffer();
			return (null == canvas) ? null : canvas.getImage();
		}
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
	 * Draws the region sx, sy (sw x sh) of the image scaled into dx, dy (dw x dh) of g; false when
	 * there is no image to draw.
	 */
	public boolean drawImage(Graphics g, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh,
			ImageObserver observer) {
		BufferedImage img = getImage();
		if (null == img) {
			return false;
		}
		return g.drawImage(img, dx, dy, dx + dw, dy + dh, sx, sy, sx + sw, sy + sh, observer);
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
		source = null;
	}
}
