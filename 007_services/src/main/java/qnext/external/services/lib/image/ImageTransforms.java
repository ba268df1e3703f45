package qnext.external.services.lib.image;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * Rotation of images: the bounds a width x height image takes once transformed, and the
 * transforms that draw a rotated image into those bounds.
 */
public class ImageTransforms {
	/**
	 * Bounds of the width x height rectangle at the origin once transformed: a quarter turn of
	 * 200x100 gives a 100x200 rectangle.
	 */
	public static Rectangle boundingBox(AffineTransform transform, int width, int height) {
		return transform.createTransformedShape(new Rectangle(0, 0, width, height)).getBounds();
	}

	public static Rectangle getRotatedBounds(AffineTransform transform, int width, int height) {
		return boundingBox(transform, width, height);
	}

	public static Rectangle transformedBounds(AffineTransform transform, int width, int height) {
		return boundingBox(transform, width, height);
	}

	public static Rectangle rotatedBounds(AffineTransform transform, int width, int height) {
		return boundingBox(transform, width, height);
	}

	/**
	 * The transform, followed by a shift that moves the transformed width x height rectangle to
	 * the origin when toOrigin is set, or back onto its own center otherwise.
	 */
	public static AffineTransform rotationTransform(AffineTransform transform, boolean toOrigin, int width, int height) {
		Rectangle bounds = boundingBox(transform, width, height);
		AffineTransform result;
		if (toOrigin) {
			result = AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY());
		} else {
			result = AffineTransform.getTranslateInstance(width / 2.0 - bounds.getCenterX(), height / 2.0 - bounds.getCenterY());
		}
		result.concatenate(transform);
		return result;
	}

	/**
	 * A rotation by degrees, placed as rotationTransform places it.
	 */
	public static AffineTransform createTransform(int degrees, boolean toOrigin, int width, int height) {
		return rotationTransform(AffineTransform.getRotateInstance(Math.toRadians(degrees)), toOrigin, width, height);
	}
}
