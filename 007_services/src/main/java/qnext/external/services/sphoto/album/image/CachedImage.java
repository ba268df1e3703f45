/*
 * Keeps a decoded image behind a soft reference, along with the region and scale it was decoded
 * at. draw paints the cached image centred in the target box and asks the attached ImageLoader for
 * a new decode when the image is gone or a larger scale is needed. The loading and failed flags,
 * which the loader's task updates, block a new request while one is running and block every
 * request after a failure.
 */
package qnext.external.services.sphoto.album.image;

import java.awt.Graphics;
import java.awt.Image;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageLoadException;
import qnext.external.services.lib.image.decoder.AbstractImageLoader;

public class CachedImage
{
   public interface LoadCallback
   {
      void onLoaded();
      void onError(ImageLoadException ex);
   }

   volatile Reference imageRef;
   volatile ImageId size;
   volatile LoadCallback callback;
   volatile boolean loading;
   volatile boolean failed;
   private final AbstractImageLoader decoder;
   Runnable pendingTask;
   private final Object lock = new Object();
   private ImageLoader loader;

   public CachedImage(AbstractImageLoader decoder)
   {
      this.decoder = decoder;
      // Starts empty, so the first draw requests a load. The collector may later clear the image,
      // which makes draw request it again.
      imageRef = new SoftReference(null);
      size = new ImageId();
      // Scale 0 makes any positive requested scale count as larger.
      size.setScale(0);
   }

   AbstractImageLoader getDecoder()
   {
      return decoder;
   }

   public ImageId getSize()
   {
      return size;
   }

   public void draw(Graphics graphics, int x, int y, int w, int h)
   {
      Image image = (Image)imageRef.get();

      ImageId newSize = decoder.createRegion(w, h);

      if(image == null)
      {
         requestLoad(newSize);
      }
      else
      {
         // Only a larger scale triggers a reload. A smaller one reuses the current image.
         if (newSize.getScale() > size.getScale())
            requestLoad(newSize);

         // Drawn size is the requested scale times the requested dimension, for example scale 2
         // with 100x50 gives 200x100. In a 300x300 box at (0,0) that lands at x 50, y 100.
         int d = newSize.getScale();
         int width = (int)(d * newSize.getDimension().width);
         int height = (int)(d * newSize.getDimension().height);
         int xPos = x + (w - width) / 2;
         int yPos = y + (h - height) / 2;
         // When the image is larger than the box the offset goes negative, so it is clamped to the
         // box's top-left corner.
         if (yPos < y)
            yPos = y;
         if (xPos < x)
            xPos = x;
         graphics.drawImage(image, xPos, yPos, width, height, null);
      }
   }

   public void setCallback(LoadCallback callback)
   {
      this.callback = callback;
   }

   public void setLoader(ImageLoader loader)
   {
      this.loader = loader;
   }

   private void requestLoad(ImageId newSize)
   {
      if(null == loader)
         return;

      // failed is never cleared in this class, so after one failed decode this image stops
      // requesting loads.
      if (loading || failed)
         // Already loading or in failed state.
         return;

      synchronized(lock)
      {
         loading = true;
         // A previous task still in the queue is removed before the new one is scheduled.
         if (pendingTask != null)
         {
            loader.cancel(pendingTask);
         }
         pendingTask = loader.scheduleLoad(this, newSize);
      }
   }
}
