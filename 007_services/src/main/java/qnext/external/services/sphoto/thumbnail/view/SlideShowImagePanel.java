/*
 * Renders one slideshow photo through a Swing PanelUI that draws a CachedImage, rotated by the
 * photo's "RotationDegree" value when the image reports a nonzero orientation. setData registers a
 * DataListener on the Photo, and each change it reports makes the listener decode the photo's URL
 * with the loader's decoder, build the CachedImage once, and tell every SlideShowListener through
 * notifyListeners. The renderer field is shared: the listener creates it, and the paint code skips
 * drawing while it is still null. destroy disposes the renderer and detaches the listener from the
 * photo, so setData must have been called before it.
 */
package qnext.external.services.sphoto.thumbnail.view;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.plaf.PanelUI;

import qnext.external.services.common.data.interf.DataListener;
import qnext.external.services.common.gui.skin.SkinPage;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageLoadException;
import qnext.external.services.lib.image.ImageTransforms;
import qnext.external.services.lib.image.decoder.ImageDecoder;
import qnext.external.services.lib.image.decoder.AbstractImageLoader;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.photo.view.slideshow.SlideShowData;
import qnext.external.services.sphoto.photo.view.slideshow.SlideShowImage;
import qnext.external.services.sphoto.gui.photoview.slideshow.SlideshowModel;
import qnext.external.services.sphoto.album.image.CachedImage;
import qnext.external.services.sphoto.album.image.ImageLoader;
import qnext.external.services.sphoto.album.image.ImageLoaderHolder;
import qnext.external.services.sphoto.album.image.Photo;

/** 
 * This class is a panel view of the slideshow. It contains a cached image renderer,
 * which uses the passed in ImageLoader to load images into memory.
 */
public class SlideShowImagePanel extends SlideShowImage
{
	/**
	 * Created by the data listener on the first successful decode; it stays null until then and
	 * again after destroy.
	 */
	private CachedImage renderer;
	/**
	 * The Photo passed to setData; its URL is what gets decoded, and its "RotationDegree" value
	 * drives the paint rotation.
	 */
	private Photo shareData;
	private ImageLoader imageLoader;
	private PanelUI panelUi = new PanelUI()
	{
		@Override
		public void paint(Graphics g, JComponent c)
		{
			if (null == renderer) 
				return;
			
			Graphics2D g2d = (Graphics2D) g;
			// The transform is saved so the rotation applied to oriented images can be undone
			// after drawing.
			AffineTransform storeTransform = g2d.getTransform();
			
			// Only this ImageId's orientation decides whether the rotation is applied at all.
			ImageId imageId = renderer.getSize();
			AffineTransform rotateTransform = AffineTransform.getRotateInstance(Math.toRadians(shareData.getInt("RotationDegree", 0)));
			// The drawing size comes from the bounds ImageTransforms computes for the panel's
			// width and height under this rotation, not from the panel size directly.
			Rectangle targetRect = ImageTransforms.rotatedBounds(rotateTransform, c.getWidth(), c.getHeight());

			// With a zero orientation the image is drawn unrotated even when RotationDegree is
			// set, though still at the size of the rotated bounds.
			if (0 != imageId.getOrientation())
				g2d.transform(ImageTransforms.rotationTransform(rotateTransform, true, (int)targetRect.getWidth(), (int)targetRect.getHeight()));

			renderer.draw(g, 0, 0, (int)targetRect.getWidth(), (int)targetRect.getHeight());

			// Uses the same condition as the transform above, so the rotation and its undo stay
			// paired and later painting on this Graphics is not rotated.
			if (0 != imageId.getOrientation())
				g2d.setTransform(storeTransform);
		}
	};
	
	public static interface SlideShowListener
	{
		public void onChanged();
	}
	
	/**
	 * A set, so adding the same listener twice keeps one entry.
	 */
	private Set listeners = Collections.synchronizedSet(new HashSet());
	
	private DataListener dataListener = new DataListener()
			{
				@Override
				public void dataChanged(Object obj)
				{
					String path = shareData.getUrl();
                    ImageDecoder decoder = imageLoader.getDecoder();
                    
                    // With no decoder, the change is ignored and no listener is told.
                    if (null == decoder)
                       return;

                    AbstractImageLoader imageContent = null;
                    try
                    {
                       imageContent = decoder.decode(path);
                    }
                    catch(ImageLoadException e)
                    {
                        // A decode failure is logged and ends the handling, so listeners are not
                        // notified for this change.
                        DebugLog.log("SharerSlideShowImage: " + e.getMessage(), LogLevel.ERROR, false);
                        return;
                    }                     
						  

					// The renderer is built only once; later changes only notify listeners, and
					// the content decoded for them is not used.
					if (null == renderer)
					{
						if (null != imageContent)
						{
							renderer = new CachedImage( imageContent );
							// On the first load, listeners are notified twice: right after the
							// renderer is set up, and again when the CachedImage reports it has
							// loaded.
							renderer.setCallback(new CachedImage.LoadCallback()
							{
                        // Load errors only print a stack trace; listeners are not notified.
                        public void onError(ImageLoadException e)
                        {
                           e.printStackTrace();
                        }
                        
								public void onLoaded()
								{
									notifyListeners();
								}
							});
							
							renderer.setLoader(imageLoader);
                     notifyListeners();
						}
						else
						{
							notifyListeners();
						}
					}
					else
					{
						notifyListeners(); 
					}
				}
			};
   
	public SlideShowImagePanel(SkinPage skinPage, SlideshowModel model) 
	{
		super(model);
		// The skin page must implement ImageLoaderHolder, or this cast throws ClassCastException.
		imageLoader = ((ImageLoaderHolder)skinPage).getLoader();
	}

	/**
	 * Set the (share)data used to load the images that will be rendered
	 */
	@Override
	public void setData(SlideShowData data) 
	{
      // Detaching from the previous photo first means its later changes no longer reach this
      // panel.
      if (null != this.shareData)
         this.shareData.removeLoadListener(dataListener);
		// The data must be a Photo, or the cast throws.
		shareData = (Photo)data;
		shareData.addListener(imageLoader, dataListener);
	}

	/**
	 * Returns the share data for this view.
	 */
	@Override
	public SlideShowData getData() 
	{ 
		return shareData; 
	}
	
	public void addListener(SlideShowListener lst)
	{
	   synchronized (listeners)
	   {
	       listeners.add(lst);
	   }
	}
	
	public void removeListener(SlideShowListener lst)
	{
		synchronized (listeners)
		{
			listeners.remove(lst);
		}
	}
	
	/**
	 * Calls onChanged on each listener while holding the set's lock, which iterating a
	 * synchronized set requires; an onChanged that adds or removes listeners would change the set
	 * during this iteration.
	 */
	public void notifyListeners()
	{
		synchronized (listeners)
		{
			for (Iterator i = listeners.iterator() ; i.hasNext() ;)
			{
				SlideShowListener li = (SlideShowListener)i.next();
				li.onChanged();
			}
		}
	}
	
	@Override
	public PanelUI getPanelUI() 
	{
		return panelUi;
	}	
	
	/**
	 * After this, getPanelUI returns null and the loader reference is gone, so the panel cannot
	 * draw or decode again.
	 */
	public void destroy() 
	{
		Disposer.dispose(renderer);
		shareData.removeLoadListener(dataListener);
		renderer = null;
		panelUi = null;
		imageLoader = null;
	}
}
