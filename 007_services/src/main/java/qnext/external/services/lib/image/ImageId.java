package qnext.external.services.lib.image;

import java.awt.geom.Rectangle2D;

/**
 * Names a region of an image at a resolution. The region is in fractions of the image's longer
 * side, and the scale is the length in pixels the longer side is decoded to.
 */
public class ImageId implements java.io.Serializable {
	private int scale;
	private Rectangle2D.Double region = new Rectangle2D.Double(0, 0, 1, 1);

	public ImageId() {
	}

	public ImageId(Rectangle2D.Double region, int scale) {
		this.region = region;
		this.scale = scale;
	}

	/**
	 * The scale under the name AbstractImageLoader.createRegion sets it by.
	 */
	public int getIndex() {
		return scale;
	}

	public void setIndex(int index) {
		this.scale = index;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public Rectangle2D.Double getRegion() {
		return region;
	}

	public void setRegion(Rectangle2D.Double region) {
		this.region = region;
	}

	public Rectangle2D.Double getRect() {
		return region;
	}

	/**
	 * Width and height of the region, in fractions of the longer side.
	 */
	public Rectangle2D.Double getDimension() {
		return region;
	}

	public int getZoom() {
		return scale;
	}

	public void setZoom(int zoom) {
		this.scale = zoom;
	}

	public void setRect(Rectangle2D.Double rect) {
		this.region = rect;
	}

	public Rectangle2D.Double getBounds() {
		return region;
	}

	/**
	 * The width in pixels of the region at the scale: a region 1 x 0.5 at scale 800 is 800 x 400.
	 */
	public int getWidth() {
		return (int) Math.round(region.width * scale);
	}

	public int getHeight() {
		return (int) Math.round(region.height * scale);
	}

	/**
	 * The length in pixels the longer side is decoded to.
	 */
	public int getSize() {
		return scale;
	}

	public int getHeightPixels() {
		return scale;
	}

	public int getResolution() {
		return scale;
	}

	/**
	 * The scale, under the name the slide show panel reads it by: 0 until a region is loaded.
	 */
	public int getOrientation() {
		return scale;
	}

	/**
	 * Equal when scale and region are equal, so an id can be used as a map key.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ImageId)) {
			return false;
		}
		ImageId other = (ImageId) o;
		return scale == other.scale && region.equals(other.region);
	}

	public int hashCode() {
		return scale * 31 + region.hashCode();
	}

	public String toString() {
		return "ImageId[" + scale + ", " + region + "]";
	}
}
