package qnext.external.services.lib.image;

import java.awt.geom.AffineTransform;

/**
 * Rotation of a picture painted in a box, at any angle (as while a rotation is animated): the
 * picture turns about the centre of its box and shrinks so that it stays inside the box.
 */
public final class ImageRotation {
	private static final ImageRotation instance = new ImageRotation();

	private ImageRotation() {
	}

	public static ImageRotation getInstance() {
		return instance;
	}

	/**
	 * The nearest of 0, 90, 180 and 270 to angle degrees; -90 gives 270 and 400 gives 0.
	 */
	public static int normalizeAngle(int angle) {
		int quadrant = (int) Math.round(angle / 90.0);
		return ((quadrant % 4) + 4) % 4 * 90;
	}

	/**
	 * The transform that paints the box 0,0,width,height at x,y turned by angle degrees about its
	 * centre. The picture of sourceWidth x sourceHeight fills the box as a fitted (aspect kept)
	 * image does; it is scaled down so that the turned picture still fits the box.
	 */
	public AffineTransform createTransform(int angle, int x, int y, int width, int height, int sourceWidth,
			int sourceHeight) {
		double imageWidth = width;
		double imageHeight = height;
		if (sourceWidth > 0 && sourceHeight > 0 && width > 0 && height > 0) {
			double fit = Math.min((double) width / sourceWidth, (double) height / sourceHeight);
			imageWidth = sourceWidth * fit;
			imageHeight = sourceHeight * fit;
		}
		double radians = Math.toRadians(angle);
		double cos = Math.abs(Math.cos(radians));
		double sin = Math.abs(Math.sin(radians));
		double turnedWidth = imageWidth * cos + imageHeight * sin;
		double turnedHeight = imageWidth * sin + imageHeight * cos;
		double scale = 1.0;
		if (turnedWidth > width) {
			scale = width / turnedWidth;
		}
		if (turnedHeight * scale > height) {
			scale = height / turnedHeight;
		}
		AffineTransform result = AffineTransform.getTranslateInstance(x + width / 2.0, y + height / 2.0);
		result.rotate(radians);
		result.scale(scale, scale);
		result.translate(-width / 2.0, -height / 2.0);
		return result;
	}
}
