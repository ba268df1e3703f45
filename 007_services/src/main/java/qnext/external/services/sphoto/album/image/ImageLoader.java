/*
 * Runs background work for photos and cached images on a TaskPool that is created the first time
 * it is needed. queueMetadata reads a photo's dimensions, format, metadata and orientation into
 * the photo's properties. scheduleLoad decodes a region into a CachedImage and returns the task,
 * which cancel later matches by equality. destroy shuts the pool down and disposes the decoder.
 * After that, queueMetadata does nothing and scheduleLoad returns null.
 */
package qnext.external.services.sphoto.album.image;

import java.awt.Image;
import java.lang.ref.SoftReference;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.base.util.thread.TaskPool;
import qnext.external.services.lib.base.util.thread.TaskPoolException;
import qnext.external.services.lib.base.util.thread.match.TaskMatcher;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageLoadException;
import qnext.external.services.lib.image.decoder.AbstractImageLoader;
import qnext.external.services.lib.image.decoder.ImageDecoder;
import qnext.external.services.lib.image.decoder.MovieLoader;
import qnext.external.services.lib.image.metadata.MetadataReader;

public class ImageLoader
{
   private static final boolean DEBUG = false;

   private boolean destroyed = false;

   private TaskPool threadPool;
   private ImageDecoder decoder;

   public ImageLoader(ImageDecoder a_decoder)
   {
      decoder = a_decoder;
   }

   public ImageLoader()
   {
      this(new ImageDecoder ());
   }

   public ImageDecoder getDecoder()
   {
      return decoder;
   }

   private void initThreadPool()
   {
      if(null == threadPool)
         threadPool = new TaskPool (1, "Load Image Task Pool");
   }
   
   public void destroy()
   {
      // Repeated calls are no-ops.
      if (destroyed)
         return;
      
      destroyed = true;
      
      if(null != threadPool)
      {
         threadPool.shutdown ();
         // With the pool set to null, cancel returns at once.
         threadPool = null;
      }
      
      if (null != decoder)
      {
         decoder.dispose ();
         decoder = null;
      }
   }
   
   public boolean isDestroyed ()
   {
      return destroyed;
   }

   public void queueMetadata(Photo photo)
   {
      if (destroyed)
         return;

      initThreadPool ();

      /* Add the metadata load to the background thread queue. */
      DecodeTask runnable = new DecodeTask(photo);
      try
      {
         // A scheduling failure is only logged: no listener is notified and the photo's state is
         // left unchanged.
         threadPool.addTask(runnable);
      }
      catch(TaskPoolException ex)
      {
         DebugLog.logException(ex);
      }
   }

   public Runnable scheduleLoad(CachedImage a_fullImage, ImageId a_region)
   {
      if (destroyed)
         return null;

      initThreadPool ();

      LoadTask runnable = new LoadTask(a_fullImage, a_region);
      try
      {
         // The task is returned even when scheduling failed, because the caller keeps it as the
         // handle it later passes to cancel.
         threadPool.scheduleTask (runnable, 2, true);
      }
      catch(TaskPoolException ex)
      {
         DebugLog.logException(ex);
      }
      return runnable;
   }

   /**
    * Does nothing when the pool does not exist, that is before any load or metadata read was
    * queued or after destroy.
    */
   public void cancel(Runnable task)
   {
      if (null == threadPool)
         return;
      // LoadTask does not override equals, so matching is by identity and removes only that exact
      // task object.
      RunnableMatcher matcher = new RunnableMatcher(task);
      threadPool.removeTasks(matcher);

   }

   private static class RunnableMatcher implements TaskMatcher
   {
      private Runnable target;

      public RunnableMatcher(Runnable target)
      {
         this.target = target;
      }

      @Override
      public boolean matches(Object task)
      {
         return task.equals(target);
      }
   }

   /**
    * Static, and writes straight into the CachedImage's package-visible fields.
    */
   private static class LoadTask implements Runnable
   {
      private CachedImage slot;
      private ImageId size;

      public LoadTask(CachedImage slot, ImageId size)
      {
         this.slot = slot;
         this.size = size;
      }

      @Override
      public void run()
      {
         try
         {
            Image image = slot.getDecoder ().loadImage (size, null);
            
            // The image and its size are both set before the callback fires, so onLoaded sees a
            // consistent pair.
            slot.imageRef = new SoftReference(image);
            slot.size = size;
            if (slot.callback != null)
            {
               slot.callback.onLoaded();
            }
         }
         catch (ImageLoadException ex)
         {
            // Permanent: CachedImage.requestLoad refuses every later load once this flag is set.
            slot.failed = true;
            if (slot.callback != null)
            {
               slot.callback.onError(ex);
            }
            else
            {
               ex.printStackTrace();
            }
         }
         finally
         {
            // Cleared after success, after failure and after any runtime exception, which lets the
            // next request through.
            slot.loading = false;
         }
      }
   }

   /**
    * Inner class so it can reach the outer decoder and destroyed flag.
    */
   private class DecodeTask implements Runnable
   {
      private Photo photo;

      public DecodeTask(Photo photo)
      {
         this.photo = photo;
      }
      
      public void run()
      {
         // Checked only when the task starts; a destroy during the read is not noticed.
         if (ImageLoader.this.destroyed)
            return;
         
         try
         {
            String path = photo.getUrl();
            AbstractImageLoader loader = decoder.openLoader(path);

            // Get the details of the image.
            int width = loader.getWidth();
            int height = loader.getHeight();
            int bitDepth = loader.getBitCount();
            String format = loader.getFormatName();
            String imageType = loader.getImageType ();

            photo.setInt("Width [Pixels]", width);
            photo.setInt("Height [Pixels]", height);
            photo.setInt("BitDepth", bitDepth);
            // Format and type are stored only when the loader reports them.
            if(null != format)
               photo.setString("Encoding", format);
            if(null != imageType)
               photo.setString("Type", imageType);
            
            // Movies get their frame rate; all other files go through the general metadata reader,
            // which fills in the photo's properties.
            if (loader instanceof MovieLoader)
            {
               MovieLoader movieLoader = (MovieLoader)loader;
               float framerate = movieLoader.getFrameRate();
               photo.setFloat("FrameRate", framerate);
            }
            else
            {
               MetadataReader.readMetadata(loader, photo);
            }

            int rotationdegree = 0;
            // The name registered for tag 274 in the EXIF tag map is used as the property key for
            // the orientation text the metadata reader stored.
            String o = (String) qnext.external.services.lib.image.metadata.exif.ExifDirectory.getTagNameMap ().get (274);
            String orientation = photo.getString (o);
            // Three orientation texts map to 270, 90 and 180 degrees. Any other value, including
            // null, leaves 0, and RotationDegree then keeps its previous value.
            if ("left side, bottom".equals(orientation))
            {
               rotationdegree = 270;
            }
            else if ("right side, top".equals(orientation))
            {
               rotationdegree = 90;
            }
            else if ("bottom, right side".equals(orientation))
            {
               rotationdegree = 180;
            }
            if (0 != rotationdegree)
               photo.setInt ("RotationDegree", rotationdegree);
            
            // Set even when no rotation was found.
            photo.setRotated(true);

            // Property listeners run before the state becomes LOADED. Load listeners run
            // afterwards, so their describe call already returns the width and height.
            photo.notifyListeners ();
            photo.setState(Photo.STATE_LOADED);
         }
         catch (ImageLoadException ex)
         {
            photo.setState(Photo.STATE_FAILED);
            DebugLog.log("ImageLoaderThread: " + ex.getMessage (), DebugLog.LogLevel.ERROR, false);
         }
         // Reached after success or after an ImageLoadException. Other exceptions skip it.
         photo.notifyLoadListeners ();
      }
   }
}
