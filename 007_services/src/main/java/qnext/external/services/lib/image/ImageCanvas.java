package qnext.external.services.lib.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * An off-screen image of a region of a picture: allocated at a size, drawn into piece by piece,
 * and kept (transformed) when the region moves or zooms.
 */
public class ImageCanvas {
	private BufferedImage image;
	private ImageId region;

	/**
	 * The canvas content, or null before allocate.
	 */
	public synchronized BufferedImage getImage() {
		return image;
	}

	/**
	 * A new, blank canvas of width x height pixels.
	 */
	public synchronized void allocate(int width, int height) {
		image = createImage(width, height);
	}

	/**
	 * A new canvas of width x height pixels holding the old content mapped through transform;
	 * false when there is no old content or no memory for the new one.
	 */
	public synchronized boolean retransform(int width, int height, AffineTransform transform) {
		if (null == image) {
			return false;
		}
		BufferedImage next;
		try {
			next = createImage(width, height);
		} catch (OutOfMemoryError e) {
			return false;
		}
		Graphics2D g = next.createGraphics();
		try {
			g.drawImage(image, transform, null);
		} finally {
			g.dispose();
		}
		image = next;
		return true;
	}

	/**
	 * The image that a canvas of width x height pixels is held in.
	 */
	protected BufferedImage createImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	public synchronized void setRegion(ImageId region) {
		this.region = region;
	}

	public synchronized ImageId getRegion() {
		return region;
	}

	/**
	 * Draws the part (sx1, sy1)-(sx2, sy2) of source into (dx1, dy1)-(dx2, dy2) of the canvas.
	 */
	public synchronized void drawScaled(Image source, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
			int sy2) {
		Graphics2D g = createGraphics(Math.abs((double) (dx2 - dx1) / (sx2 - sx1)));
		try {
			g.drawImage(source, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
		} finally {
			g.dispose();
		}
	}

	/**
	 * Draws the whole of source into the rectangle (x, y, width, height) of the canvas.
	 */
	public synchronized void drawRegion(Image source, int x, int y, int width, int height) {
		int sourceWidth = source.getWidth(null);
		Graphics2D g = createGraphics((sourceWidth > 0) ? (double) width / sourceWidth : 1);
		try {
			g.drawImage(source, x, y, width, height, null);
		} finally {
			g.dispose();
		}
	}

	/**
	 * The graphics to draw into the canvas with, for a draw that enlarges its source by factor.
	 * The canvas must be allocated.
	 */
	protected Graphics2D createGraphics(double factor) {
		if (null == image) {
			throw new IllegalStateException("Canvas not allocated");
		}
		return image.createGraphics();
	}
}
