package qnext.external.services.common.gui.skin;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Images prepared for drawing on the screen.
 */
public final class SkinImages
{
	private SkinImages()
	{
	}

	/**
	 * A copy of source in the screen's own pixel format, which draws fastest; source itself where
	 * there is no screen. Null gives null.
	 */
	public static Image toImage(BufferedImage source)
	{
		if (null == source || GraphicsEnvironment.isHeadless())
			return source;
		int transparency = source.getColorModel().hasAlpha() ? Transparency.TRANSLUCENT : Transparency.OPAQUE;
		BufferedImage image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().createCompatibleImage(source.getWidth(), source.getHeight(), transparency);
		Graphics2D g = image.createGraphics();
		g.drawImage(source, 0, 0, null);
		g.dispose();
		return image;
	}
}
