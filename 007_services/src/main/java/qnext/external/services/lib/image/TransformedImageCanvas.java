package qnext.external.services.lib.image;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;

/**
 * A canvas that holds its region transformed (turned) as the picture is shown: what is drawn in
 * pixels of the whole picture at the region's zoom is taken from the region's corner, goes through
 * the transform, followed by the rotation set, and the canvas is as large as the transformed region.
 * Enlarging draws are smoothed as the interpolation set says.
 */
public class TransformedImageCanvas extends ImageCanvas implements RotatableImageBuffer {
	private final AffineTransform transform;
	/** The width/height ratio of the picture the region is of. */
	private final double ratio;
	private int rotation = 0;
	private int interpolationType = 0;
	private double interpolationThreshold = 1;
	private int regionWidth;
	private int regionHeight;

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
	private AffineTransform getTransform() {
		AffineTransform result = AffineTransform.getRotateInstance(Math.toRadians(rotation));
		result.concatenate(transform);
		return result;
	}

	/**
	 * Maps region pixels of a width x height region onto the canvas.
	 */
	private AffineTransform placement(int width, int height) {
		return ImageTransforms.rotationTransform(getTransform(), true, width, height);
	}

	public synchronized void allocate(int width, int height) {
		regionWidth = width;
		regionHeight = height;
		super.allocate(width, height);
	}

	/**
	 * transform maps the old region's pixels to the new region's, as on an untransformed canvas.
	 */
	public synchronized boolean retransform(int width, int height, AffineTransform transform) {
		AffineTransform canvasTransform = placement(width, height);
		canvasTransform.concatenate(transform);
		try {
			canvasTransform.concatenate(placement(regionWidth, regionHeight).createInverse());
		} catch (NoninvertibleTransformException e) {
			return false;
		}
		if (false == super.retransform(width, height, canvasTransform)) {
			return false;
		}
		regionWidth = width;
		regionHeight = height;
		return true;
	}

	protected BufferedImage createImage(int width, int height) {
		Rectangle bounds = ImageTransforms.boundingBox(getTransform(), width, height);
		return super.createImage(Math.max(1, bounds.width), Math.max(1, bounds.height));
	}

	protected Graphics2D createGraphics(double factor) {
		Graphics2D g = super.createGraphics(factor);
		g.transform(placement(regionWidth, regionHeight));
		ImageId region = getRegion();
		if (null != region) {
			g.translate(-region.getRect().x * region.getZoom(), -region.getRect().y * region.getZoom());
		}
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
