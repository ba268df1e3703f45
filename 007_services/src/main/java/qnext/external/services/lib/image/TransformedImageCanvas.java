package qnext.external.services.lib.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A canvas that holds a region of the picture as it is shown (turned): the region and the canvas
 * size are those of the shown picture, what is drawn in pixels of the whole picture at the region's
 * zoom goes through the transform, followed by the rotation set, and is taken from the shown
 * region's corner. Enlarging draws are smoothed as the interpolation set says.
 */
public class TransformedImageCanvas extends ImageCanvas implements RotatableImageBuffer {
	private final AffineTransform transform;
	/** The width/height ratio of the picture the region is of. */
	private final double ratio;
	private int rotation = 0;
	private int interpolationType = 0;
	private double interpolationThreshold = 1;

	public TransformedImageCanvas(AffineTransform transform, double ratio) {
		this.transform = new AffineTransform(transform);
		this.ratio = ratio;
	}

	public double getRatio() {
		return ratio;
	}

	/**
	 * Draws that enlarge their source by more than threshold use the type of interpolation: 0
	 * nearest neighbor, 1 bilinear, 2 bicubic. Other draws use nearest neighbor.
	 */
	public synchronized void setInterpolation(int type, double threshold) {
		this.interpolationType = type;
		this.interpolationThreshold = threshold;
	}

	public synchronized void setRotation(int degrees) {
		this.rotation = degrees;
	}

	/**
	 * The transform followed by the rotation.
	 */
	private synchronized AffineTransform getTransform() {
		AffineTransform result = AffineTransform.getRotateInstance(Math.toRadians(rotation));
		result.concatenate(transform);
		return result;
	}

	protected Graphics2D createGraphics(double factor) {
		Graphics2D g = super.createGraphics(factor);
		AffineTransform rotated = getTransform();
		ImageId region = getRegion();
		if (null != region) {
			double zoom = region.getZoom();
			Rectangle2D.Double picture = ImageUtils.normalizedBounds(ratio);
			Rectangle2D shown = rotated.createTransformedShape(
					new Rectangle2D.Double(0, 0, picture.width * zoom, picture.height * zoom)).getBounds2D();
			g.translate(-shown.getX() - region.getRect().x * zoom, -shown.getY() - region.getRect().y * zoom);
		}
		g.transform(rotated);
		Object hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
		if (factor > interpolationThreshold) {
			if (1 == interpolationType) {
				hint = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
			} else if (2 == interpolationType) {
				hint = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
			}
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
		return g;
	}
}
