package qnext.external.services.lib.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

/**
 * Draws regions of a decoded image. A region (ImageId) is given in normalized units, fractions of
 * the picture's longer side, as the rest of the image library gives them.
 */
public class ImageRenderer {
	private final DecodedImage source;

	public ImageRenderer(DecodedImage source) {
		this.source = source;
	}

	/** The whole decoded picture (null when it can't be decoded). */
	public BufferedImage getSourceImage() {
		return source.getImage();
	}

	/**
	 * Draws the region of id scaled into x,y,width,height; smooth asks for bilinear scaling. Nothing
	 * is drawn without a picture or when the region lies outside it.
	 */
	public void drawImage(ImageId id, boolean smooth, Graphics2D g, int x, int y, int width, int height,
			ImageObserver observer) {
		BufferedImage image = getSourceImage();
		if (null == image) {
			return;
		}
		int longSide = Math.max(image.getWidth(), image.getHeight());
		Rectangle2D.Double region = id.getRegion();
		int sx1 = (int) Math.round(region.x * longSide);
		int sy1 = (int) Math.round(region.y * longSide);
		int sx2 = Math.min(image.getWidth(), (int) Math.round((region.x + region.width) * longSide));
		int sy2 = Math.min(image.getHeight(), (int) Math.round((region.y + region.height) * longSide));
		if (sx2 <= sx1 || sy2 <= sy1) {
			return;
		}
		Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, smooth ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
				: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.drawImage(image, x, y, x + width, y + height, sx1, sy1, sx2, sy2, observer);
		if (null != hint) {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
		}
	}

	public void draw(ImageId id, boolean smooth, Graphics2D g, int x, int y, int width, int height,
			ImageObserver observer) {
		drawImage(id, smooth, g, x, y, width, height, observer);
	}
}
