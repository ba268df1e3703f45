package qnext.external.services.lib.image;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Rotation of regions given in normalized units (fractions of the picture's longer side).
 */
public final class RectRotation {
	private RectRotation() {
	}

	/**
	 * The rotation by angle degrees of a picture whose normalized size is width x height and whose
	 * pixel size is pixelWidth x pixelHeight, placed as ImageTransforms.createTransform places it
	 * (moved to the origin when toOrigin is set). It works in pixels and maps normalized units in
	 * and out at the picture's pixel density.
	 */
	public static AffineTransform createTransform(int angle, boolean toOrigin, double width, double height, int pixelWidth,
			int pixelHeight) {
		double density = Math.max(pixelWidth, pixelHeight) / Math.max(width, height);
		AffineTransform result = AffineTransform.getScaleInstance(1 / density, 1 / density);
		result.concatenate(ImageTransforms.createTransform(angle, toOrigin, pixelWidth, pixelHeight));
		result.concatenate(AffineTransform.getScaleInstance(density, density));
		return result;
	}

	/**
	 * The bounds of the rectangle once transformed.
	 */
	public static Rectangle2D.Double apply(AffineTransform transform, Rectangle2D.Double rect) {
		Rectangle2D bounds = transform.createTransformedShape(rect).getBounds2D();
		return new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
	}
}
