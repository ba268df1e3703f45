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

	public String toString() {
		return "ImageId[" + index + ", " + scale + ", " + region + "]";
	}
}
