package qnext.external.services.lib.image;

import java.awt.geom.Rectangle2D;

/**
 * Names a region of an image at a resolution. The region is in fractions of the image's longer
 * side, and the scale is the length in pixels the longer side is decoded to.
 */
public class ImageId {
	private int index;
	private int scale;
	private Rectangle2D.Double region = new Rectangle2D.Double(0, 0, 1, 1);

	public ImageId() {
	}

	public ImageId(Rectangle2D.Double region, int scale) {
		this.region = region;
		this.scale = scale;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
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

	public int getZoom() {
		return scale;
	}

	public int getResolution() {
		return scale;
	}

	/**
	 * Equal when index, scale and region are equal, so an id can be used as a map key.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ImageId)) {
			return false;
		}
		ImageId other = (ImageId) o;
		return index == other.index && scale == other.scale && region.equals(other.region);
	}

	public int hashCode() {
		return (index * 31 + scale) * 31 + region.hashCode();
	}

	public String toString() {
		return "ImageId[" + index + ", " + scale + ", " + region + "]";
	}
}
