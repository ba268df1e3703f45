/*
 * Mutable settings for AbstractImageWriter subclasses: output format, pixel layout, a source
 * region in pixels, scale, quality and background color. StreamWriter reads the format, the
 * region, scale and quality, but not the layout or the background.
 */
package qnext.external.services.lib.image.writer;

import java.awt.Color;

import qnext.external.services.lib.image.format.ImageFormat;
import qnext.external.services.lib.image.format.PixelLayout;

public class WriteOptions {
	private ImageFormat format = ImageFormat.JPEG;
	private PixelLayout layout = PixelLayout.DEFAULT;
	
	/**
	 * The default region is the single pixel at (0, 0), so callers must set width and height to
	 * cover more of the image.
	 */
	private int x = 0;
	private int y = 0;
	private int width = 1;
	private int height = 1;
	
	/**
	 * StreamWriter uses the larger of scale and quality as the ImageId scale.
	 */
	private int scale = 1;
	private int quality = 1;	
	/**
	 * Black by default, the same color as ImageProcessor.BLACK.
	 */
	private Color background = new Color(0, 0, 0);
	
	
	public ImageFormat getFormat() {
		return format;
	}
	/**
	 * The setters accept any value, including null and negative numbers, without checks.
	 */
	public void setFormat(ImageFormat format) {
		this.format = format;
	}
	public PixelLayout getLayout() {
		return layout;
	}
	public void setLayout(PixelLayout layout) {
		this.layout = layout;
	}
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getScale() {
		return scale;
	}
	public void setScale(int scale) {
		this.scale = scale;
	}
	public int getQuality() {
		return quality;
	}
	public void setQuality(int quality) {
		this.quality = quality;
	}
	public Color getBackground() {
		return background;
	}
	public void setBackground(Color background) {
		this.background = background;
	}
}
