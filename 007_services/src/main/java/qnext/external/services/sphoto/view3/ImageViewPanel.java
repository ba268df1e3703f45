/*
 * Paints one decoded photo, scaled and centered in the panel, from the tile state cached by the
 * PhotoView base class. Each paint first passes a ViewerState's level and source range on to the
 * status view and controller, then draws. New data only requests a repaint, and resizes request a
 * scaled image.
 */
package qnext.external.services.sphoto.view3;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageRenderer;
import qnext.external.services.lib.image.ImageUtils;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.photoview.PhotoView;
import qnext.external.services.sphoto.slideshow.AbstractPhotoView;
import qnext.external.services.sphoto.pyramid.IndexRange;
import qnext.external.services.sphoto.pyramid.LevelState;
import qnext.external.services.sphoto.pyramid.TileImageHolder;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.viewer2.ViewerState;

public class ImageViewPanel extends PhotoView implements Disposable
{
	
	public ImageViewPanel (AbstractPhotoView statusView, Photo photo)
	{
		super (statusView, photo );
	}

	@Override
	public void onDataReady (TileImageHolder state)
	{
		requestRepaint ();
	}

	private void applyModel (TileImageHolder value)
	{
		// Only ViewerState values carry a target level and source range; other holders are drawn
		// without this step.
		if ( value instanceof ViewerState )
		{
			ViewerState state = (ViewerState)value;
			prepareTile (state.getImage (), state.getTarget ());
			IndexRange range = state.getSourceRange ();
			setCurrentItem (range);
		}
	}

	private void setCurrentItem (IndexRange value)
	{
		range = value;
		if ( null != controller )
		{
			controller.attach (value);
		}
	}

	private void prepareTile (ImageId image, LevelState level)
	{
		if ( null != statusView )
		{
			// The level is updated and handed on only when a status view exists.
			level.setLowerBound (image.getResolution ());
			level.setBase (Math.max (cropModel.getTileWidth (), cropModel.getTileHeight ()));
			statusView.handle (level);
		}
	}

	@Override
	public void onPaint (Graphics g)
	{
		TileImageHolder state = super.getCachedData ();
		Dimension screenData = getPanel ().getSize ();
		if ( state == null )
		{
			// With no cached data yet, the current size is handled as a resize, which can lead to
			// a scaled image being requested.
			handleResize (screenData);
			return;
		}

		applyModel (state);

		DecodedImage source = state.getSource ();
		if ( null == source )
		{
			return;
		}

		ImageRenderer render = source.getRenderer ();
		ImageId image = state.getImage ();

		int x = 0;
		int y = 0;

		int width = (int)screenData.getWidth ();
		int height = (int)screenData.getHeight ();
		int size = ImageUtils.computeRegionIndex (width, height, cropModel.getPixelWidth (), cropModel.getPixelHeight ());
		double factor = cropModel.getScale ();

		// For example, an 800 by 600 panel with size 600 and scale 1.5 gives height 400, x 100, y
		// 100 and width 600; with scale 0.75 it gives width 450, x 175, y 0 and height 600.
		if ( 1.0 < factor )
		{
			height = (int)Math.round (1.0/factor*size);
			if ( size < width )
			{
				x = x + (width - size)/2;
			}
			y = y + ((int)screenData.getHeight () - height)/2;
			width = size;
		}
		else
		{
			width = (int)Math.round (factor*size);
			if ( size < height )
			{
				y = y + ((int)screenData.getHeight () - size)/2;
			}
			x = x + ((int)screenData.getWidth () - width)/2;
			height = size;
		}

		render.draw (image, false, (Graphics2D)g, x, y, width, height, null);
	}

	@Override
	public void destroy ()
	{
		// Double-checked guard: only the call that moves destroyState from 0 to 1 reaches
		// super.destroy.
		if (destroyState == 0)
		{
			synchronized (this)
			{
				if (destroyState == 0)
				{
					destroyState = 1;
				}
				else
				{
					return;
				}
			}
		}
		else if (destroyState == 1)
		{
			return;
		}
		super.destroy ();
	}

	@Override
	protected void onResized (Dimension size)
	{
		// A zero width or zero height requests nothing.
		if ( 0 == size.getWidth () || 0 == size.getHeight () )
		{
			return;
		}
		requestScaledImage (size);
	}

	private int destroyState = 0;

}
