/*
 * Cuts one frame out of an icon strip of equal-sized frames, laid side by side when the image is
 * wider than tall, otherwise stacked vertically.
 */
package qnext.external.services.file.com;

import com.zalrelix.skin.SkinUtility;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconStrip
{
	/**
	 * ind is the zero-based frame and tot the frame count; a 64x16 strip with tot 4 and ind 2
	 * crops x=32, width 16. The icon must be an ImageIcon, or the cast throws.
	 */
	public ImageIcon getStripIcon(Icon image, int ind, int tot)
	{
		int width = image.getIconWidth();
		int height = image.getIconHeight();
		
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		if(width > height) {
			x = 0;
			y = 0;
			w = width / tot;
			h = height;
			x = w*ind;
		} else {
			x = 0;
			y = 0;
			w = width;
			h = height / tot;
			y = h*ind;
		}
		
		
		
		CropImageFilter filter = new CropImageFilter(x, y, w, h);
		
		
		ImageProducer prod = new FilteredImageSource(
		((ImageIcon)image).getImage().getSource(), filter);
		
		Image img = Toolkit.getDefaultToolkit().createImage(prod);
		
		ImageIcon result = SkinUtility.createImageIcon(img);

		return result;
	}
}
