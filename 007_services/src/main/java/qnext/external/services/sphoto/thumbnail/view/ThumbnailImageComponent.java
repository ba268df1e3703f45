/*
 * Shows one photo file as a thumbnail tile, drawing a CachedImage rotated to the photo's
 * "RotationDegree" and labelled with the file name. Nothing loads up front: the first onPaint
 * registers the host's data listener and this tile's load listener on the Photo. Later data
 * changes decode the URL, create the renderer once, and rotate toward any new angle. Failures
 * while loading or drawing call removeFromParent, which finds this tile's index among its parent's
 * children and passes it to host.setPage. destroy proceeds only once, and it detaches both
 * listeners only if the first paint attached them.
 */
package qnext.external.services.sphoto.thumbnail.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import qnext.external.services.common.data.interf.DataListener;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;
import qnext.external.services.develop.measure.Measurement;
import qnext.external.services.lib.image.ImageLoadException;
import qnext.external.services.lib.image.decoder.ImageDecoder;
import qnext.external.services.lib.image.decoder.AbstractImageLoader;
import qnext.external.services.sphoto.pyramid.TileImageHolder;
import qnext.external.services.sphoto.photoview.ThumbnailBase;
import qnext.external.services.sphoto.photoview.ThumbnailView;
import qnext.external.services.sphoto.album.image.CachedImage;
import qnext.external.services.sphoto.album.image.ImageLoader;
import qnext.external.services.sphoto.album.image.ImageLoaderHolder;
import qnext.external.services.sphoto.album.image.Photo;
import qnext.external.services.sphoto.album.ui.view.ViewComponents;

public class ThumbnailImageComponent extends ThumbnailBase
{	
	private CachedImage imageRenderer;
	private boolean painted = false;
	private File imageFile;
	private ImageLoader imageLoader;
	private static final Measurement measurer = null;

	/**
	 * Set to 1 by destroy; the load listener checks it so changes that arrive after destroy are
	 * ignored.
	 */
	private int disposeState = 0; // 0 not destroyed     1 destroyed
	private DataListener loadListener = new DataListener()
	{
		@Override
		public void dataChanged(Object obj)
		{
			if (1 == disposeState)
				return;
			
			String localPath = ((Photo)item).getUrl();
			int newDegree = item.getInt("RotationDegree", 0);
			
			// Once the shared loader reports it is destroyed, nothing is decoded.
			if (true == imageLoader.isDestroyed())
				return;
			
			ImageDecoder decoder = imageLoader.getDecoder();
			
			if (null == decoder)
				return;
			
			AbstractImageLoader imageContent = null;
			if (null == decoder)
				return;
			try
			{
				imageContent = decoder.decode(localPath);
			}
			catch(ImageLoadException e)
			{
				DebugLog.log("SharerThumbnailComponent: " + e.getMessage(), LogLevel.ERROR, false);
				return;
			}
			
			// Only the first successful decode builds the renderer, and it sets currentAngle and
			// targetAngle to the photo's angle, so the check below does not rotate again for that
			// same value.
			if (null == imageRenderer)
			{
				if (null != imageContent)
				{
			      imageRenderer = new CachedImage(imageContent);
			      imageRenderer.setCallback(new CachedImage.LoadCallback()
			         {
			            public void onError(ImageLoadException e)
			            {
			               // A failed image load hands the tile to removeFromParent.
			               removeFromParent();
			            }
			            
			            public void onLoaded()
			            {
					         // With no item listener attached, the loaded image triggers no
					         // update, tooltip change or repaint.
					         if (null == itemListener)
					            return;
					         
					         itemListener.itemUpdated(item, false);
					         
			               updateTooltip(true);
			               // Posted with invokeLater so the repaint runs on the event dispatch
			               // thread, whichever thread calls onLoaded.
			               SwingUtilities.invokeLater(new Runnable()
			               {
			                  public void run()
			                  {
			                     getComponent().repaint();
			                  }
			               });
			            }				         
			         });
			      
					imageRenderer.setLoader(imageLoader);
					currentAngle = targetAngle = newDegree;
				}
			}
			// Example: the target is 0 and the photo now reports 90, so rotateBy(90) runs; an
			// unchanged angle skips it.
			if (newDegree != targetAngle)
				rotateBy(newDegree);
			
			getComponent().repaint();
		}
	};

   public ThumbnailImageComponent(ViewComponents uiPage, ThumbnailView tnManager, File img, Photo photo)
   {
		super(uiPage, tnManager, photo);
		
		imageFile = img;
		// The view's context must implement ImageLoaderHolder, or this cast throws.
		imageLoader = ((ImageLoaderHolder)tnManager.getContext()).getLoader();
   }
   
	@Override
	public String getItemName()
	{
		return imageFile.getName();
	}

	@Override
	public void onPaint( Graphics g )
	{
		Graphics2D g2d = (Graphics2D)g;	      
		
		paintImage(g);
		paintLabel(g, imageFile.getName());
		
		// The first paint draws the image and label and registers the listeners; the rotated
		// content and the movie overlay are drawn only from the second paint on.
		if (false == painted)
		{
   		painted = true;
			Photo photo = (Photo)item;
			
   		photo.addListener(imageLoader, host.getDataListener());
			photo.addListener(imageLoader, loadListener);
		}
		else
		{
			Rectangle imageBounds = getContentBounds();
			paintRotated(g2d, imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height );

			if( true == isMovie() )
			{
				paintOverlayIcon(g);
			}			
		}
	}	
	
	@Override
	public void paintContent( Graphics2D g2d, int x, int y, int wd, int ht ) 
	{	   
	   // Any exception while drawing prints its trace and goes to removeFromParent instead of
	   // escaping the paint call.
	   try
      {
         if( null != imageRenderer ) 
         {
            // Draws at 0,0 with the given width and height; x and y are not used here.
            imageRenderer.draw(g2d, 0, 0, wd, ht);
         }            
      }
      catch( Exception m )
      {
         m.printStackTrace();
         removeFromParent();
      }
   }
   
	/**
	 * Off the event dispatch thread, this reposts itself with invokeLater and returns, so the
	 * component tree is only read on that thread.
	 */
	private void removeFromParent()
	{
      if (false == SwingUtilities.isEventDispatchThread())
      {
         try
         {
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  try
                  {
                     removeFromParent(); 
                  }
                  catch (Exception e)
                  {
                	  e.printStackTrace();
                  }
               }
            });
         }
         catch (Exception e)
         {
        	 e.printStackTrace();
         }
         return;
      }
      
		JComponent c = getComponent();
		Container parent = c.getParent();
			
		// A tile with no parent leads to no call on the host.
		if (null == parent)
			return;
			
		Component[] array = parent.getComponents();

		// Looks for this tile by identity among the parent's children; as the third child, for
		// example, it calls host.setPage(2).
		for (int i = 0 ; i < array.length ; ++i)
		{
	   		if (c == array[i])
			{
				host.setPage(i);
				break;
			}
		}
	}
	
	public void setMirrored(boolean b)
	{
	   // Repaints only when the flag actually changes.
	   boolean changed = (b != mirrored);
	   mirrored = b;
	   
	   if (changed)
	      getComponent().repaint();
	}

	@Override
	public void onDataReady(TileImageHolder component) 
	{

	}
	
   @Override
   public void destroy()
   {
	   // The unlocked check lets repeat calls return quickly, and the recheck under the lock lets
	   // only one of two racing callers go on to the cleanup.
	   if (0 == disposeState)
		{
			synchronized (this)
			{
				if (0 == disposeState)
					disposeState = 1;
				else
					return;
			}
		}
		else if (1 == disposeState)
		{
			return;
		}
		
		
		// Only the first onPaint attached the listeners, so they are removed only if painting
		// happened.
		if (true == painted)
		{
			Photo photo = (Photo)item;
			photo.removeLoadListener(host.getDataListener());
			photo.removeLoadListener(loadListener);
		}
		
		super.destroy();
	}
	
	@Override
	public void onAfterLayout()
	{
		
	}
}
