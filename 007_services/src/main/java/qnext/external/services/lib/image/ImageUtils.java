package qnext.external.services.lib.image;

import java.awt.geom.Rectangle2D;

/**
 * Geometry of image regions. Regions are in fractions of the image's longer side.
 */
public class ImageUtils {
	/**
	 * The length in pixels of the image's longer side once the image is fitted into a box of
	 * boxWidth x boxHeight, keeping its shape; 0 for an empty image or box.
	 */
	public static int computeRegionIndex(int boxWidth, int boxHeight, int width, int height) {
		if (width <= 0 || height <= 0 || boxWidth <= 0 || boxHeight <= 0) {
			return 0;
		}
		double factor = Math.min((double) boxWidth / width, (double) boxHeight / height);
		return (int) Math.round(factor * Math.max(width, height));
	}

	/**
	 * The whole image of the given width/height ratio: 2000x1000 (ratio 2) gives (0, 0, 1, 0.5).
	 */
	public static Rectangle2D.Double computeRegion(double ratio) {
		if (ratio >= 1) {
			return new Rectangle2D.Double(0, 0, 1, 1 / ratio);
		}
		return new Rectangle2D.Double(0, 0, ratio, 1);
	}

	public static Rectangle2D.Double createRoi(double ratio) {
		return computeRegion(ratio);
	}

	public static Rectangle2D.Double regionForScale(double ratio) {
		return computeRegion(ratio);
	}

	public static Rectangle2D.Double boundsForRatio(double ratio) {
		return computeRegion(ratio);
	}

	public static Rectangle2D.Double normalizedBounds(double ratio) {
		return computeRegion(ratio);
	}

	/**
	 * Maps the region src shows onto rect (a region of the image) and the region target holds: out
	 * gets the part of src's region inside both, at src's scale (empty where they don't meet).
	 */
	public static void mapRegion(ImageId src, Rectangle2D.Double rect, ImageId target, ImageId out) {
		Rectangle2D.Double part = new Rectangle2D.Double();
		Rectangle2D.intersect(src.getRegion(), rect, part);
		Rectangle2D.intersect(part, target.getRegion(), part);
		if (part.width < 0 || part.height < 0) {
			part.setRect(src.getRegion().x, src.getRegion().y, 0, 0);
		}
		out.setRegion(part);
		out.setScale(src.getScale());
	}

	/**
	 * Whether the part of roi's region inside imageRegion lies within the region that buffer
	 * holds; out gets that part, at roi's scale.
	 */
	public static boolean isCovered(ImageId roi, Rectangle2D.Double imageRegion, ImageId buffer, ImageId out) {
		Rectangle2D.Double part = new Rectangle2D.Double();
		Rectangle2D.intersect(roi.getRegion(), imageRegion, part);
		out.setRegion(part);
		out.setScale(roi.getScale());
		if (part.width < 0 || part.height < 0) {
			return false;
		}
		Rectangle2D.Double held = buffer.getRegion();
		return part.x >= held.x && part.y >= held.y && part.x + part.width <= held.x + held.width
				&& part.y + part.height <= held.y + held.height;
	}

	/**
	 * The angle in degrees brought into [0, 360): 450 gives 90, -90 gives 270.
	 */
	public static int normalizeAngle(int angle) {
		return ((angle % 360) + 360) % 360;
	}
}
