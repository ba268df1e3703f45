package com.zalrelix.eim.model.picture;

import com.zalrelix.commonutil.media.image.IconMultiFrame;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class EIMJavaImageUtil {

	/** NOTE: For simplicity, just to have the consistent implementation, we specify a default background */
	public static final Color BACKGROUND_DEF	= Color.WHITE;


	// NO INSTANCE !!!
	private EIMJavaImageUtil() {}


	/**
	 * Converts an image to a specified size and type.
	 *
	 * NOTE: The source image is scaled to the target size; transparent pixels are drawn with the background color.
	 * The source image is returned as is if it already has the requested type and size.
	 *
	 * @param imageSrcIn source image for convert
	 * @param widthDst destination width of converted image
	 * @param heightDst destination height of converted image
	 * @param typeValue image type value of converted image
	 * @return the converted image in required format and size
	 * @throws IllegalArgumentException the image type is not allowed
	 */
	public static final BufferedImage convertImage(final BufferedImage imageSrcIn, final int widthDst, final int heightDst, final int typeValue) {
		// TYPE_CUSTOM is rejected up front because a BufferedImage cannot be constructed with that
		// type, so callers get a clear message instead of a failure from the constructor.
		if (BufferedImage.TYPE_CUSTOM == typeValue) {
			throw new IllegalArgumentException("Invalid type: " + typeValue);
		}
		final int widthSrc	= imageSrcIn.getWidth();
		final int heightSrc	= imageSrcIn.getHeight();
		// The same instance is returned, not a copy, when type and size already match, so callers
		// must not change the result expecting the source to stay untouched.
		if (imageSrcIn.getType() == typeValue && widthSrc == widthDst && heightSrc == heightDst) return imageSrcIn;
		final BufferedImage imageDstIn = new BufferedImage(widthDst, heightDst, typeValue);
		final Graphics graph = imageDstIn.createGraphics();
		// The whole source is stretched to the target rectangle without keeping the aspect ratio,
		// e.g. 64x48 drawn into 32x32. Transparent pixels get BACKGROUND_DEF, so the result has no
		// alpha even for an alpha type.
		graph.drawImage(imageSrcIn, 0, 0, widthDst, heightDst, 0, 0, widthSrc, heightSrc, BACKGROUND_DEF, null);
		graph.dispose();
		return imageDstIn;
	}

	/**
	 * Converts an icon to an image
	 *
	 * NOTE: The icon's own image is returned where one is available, otherwise the icon is painted
	 * onto a new image filled with the background color. */
	public static final BufferedImage toBufferedImage(final Icon icon, final int typeValue) {
		BufferedImage imageDstIn = null;
		// The icon's own image is returned as is, so typeValue is applied only when the icon has
		// to be painted.
		if (icon instanceof ImageIcon && ((ImageIcon) icon).getImage() instanceof BufferedImage) {
			imageDstIn = (BufferedImage) ((ImageIcon) icon).getImage();
		}
		else if (icon instanceof IconMultiFrame) {
			// Only the first frame of a multi-frame icon is used.
			imageDstIn = ((IconMultiFrame) icon).getMultiFrameImage().getFrame(0).getImage();
		}
		// Reached when neither branch found an image, or when the first frame had no image.
		if (null == imageDstIn) {	// Convert it ...
			final int		width	= icon.getIconWidth();
			final int		height	= icon.getIconHeight();
			// A zero or negative icon size makes the BufferedImage constructor throw
			// IllegalArgumentException.
			imageDstIn				= new BufferedImage(width, height, typeValue);
			final Graphics	graph	= imageDstIn.getGraphics();
			/** NOTE: Fill the rectangle with the background color before painting the icon */
			graph.setColor(BACKGROUND_DEF);
			graph.fillRect(0, 0, width, height);
			icon.paintIcon(null, graph, 0, 0);
			graph.dispose();
		}
		return imageDstIn;
	}
}
