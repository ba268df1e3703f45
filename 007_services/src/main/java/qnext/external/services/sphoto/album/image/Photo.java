/*
 * An image file entry built from a path, recording the file's size and modification time. It
 * tracks metadata loading in four states and notifies load listeners when the read finishes, when
 * the photo is rotated, or at once if the read has already ended. addListener registers a listener
 * and calls requestLoad, which queues the metadata read through an ImageLoader only on the first
 * request. Equality and hashing use the url, and XML stores url, size, modified time and rotation
 * as attributes.
 */
package qnext.external.services.sphoto.album.image;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import qnext.external.services.common.data.interf.PropertyListener;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.lib.util.base.xml.XmlStorable;
import qnext.external.services.sphoto.album.AlbumItem;
import qnext.external.services.sphoto.album.AlbumItemCollection;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;
import qnext.external.services.sphoto.model.ui.list.ListItem;
import qnext.external.services.sphoto.photo.view.slideshow.SlideShowData;

public class Photo extends qnext.external.services.sphoto.album.Photo implements ListItem, XmlStorable, SlideShowData
{
   public static final String TAG_NAME = "Image";

   private String url;

   /**
    * The values are ordered: requestLoad relies on LOADED and FAILED being greater than LOADING.
    */
   public static final int STATE_EMPTY = 0;
   public static final int STATE_LOADING = 1;
   public static final int STATE_LOADED = 2;
   public static final int STATE_FAILED = 3;

   private int state = STATE_EMPTY;

   private List loadListeners = new LinkedList ();

   protected static final String ATTR_URL = "url";
   protected static final String ATTR_SIZE = "size";
   protected static final String ATTR_MODIFIED = "modified";
   protected static final String ATTR_ROTATION_DEGREE = "rotation-degree";

   public Photo()
   {
      super();
   }
   
   public Photo(String a_strName, String path, DataRecord origin_)
   {
      super(a_strName, new DataRecord (origin_));
      url = path;
      File file = new File(path);

      // java.io.File returns 0 for both values when the file does not exist.
      long modified = file.lastModified();
      long size = file.length();

      setLong("DateModified", modified);
      setLong("Size [Bytes]", size);
      // Starts at 0; the metadata read may overwrite it from the file's orientation.
      setInt ("RotationDegree", 0);
   }
   
   public Photo(String a_strName, String path)
   {
      this(a_strName, path, new DataRecord (ImageRectUniTile.TUID));
   }

   public String getUrl()
   {
      return url;
   }

   public void rotate(int angle)
   {
      super.rotate(angle);
      
      // Rotation also notifies load listeners, not only the end of a load.
      notifyLoadListeners ();
   }

   public int getState()
   {
      return state;
   }

   protected void setState(int state)
   {
      this.state = state;
   }

   protected void requestLoad(ImageLoader loader)
   {
      // Only the first request queues a read. Calls made while LOADING do nothing more.
      if (STATE_EMPTY == state)
      {
         state = STATE_LOADING;
         loader.queueMetadata(this);
      }
      
      // Once LOADED or FAILED, each call notifies every listener immediately, including the one
      // addListener just added.
      if (STATE_LOADING < state)
         notifyLoadListeners ();
   }
   
   protected void notifyLoadListeners()
   {
      // Callbacks run while the list lock is held, on the caller's thread, which is the pool
      // thread when DecodeTask calls this.
      synchronized (loadListeners)
      {
         Iterator i = loadListeners.iterator();
         while(true == i.hasNext())
         {
            ((PropertyListener)i.next()).onChanged(this);
         }
      }
   }

   public void addListener(ImageLoader loader, PropertyListener listener)
   {
      synchronized(loadListeners)
      {
         loadListeners.add(listener);

         // Already holds the loadListeners lock; the nested lock in notifyLoadListeners is reentrant.
         requestLoad (loader);
      }
   }

   public String describe(String loadingText)
   {
      synchronized(loadListeners)
      {
         String description = null;

         switch(state)
         {
         case STATE_EMPTY:
            // EMPTY gives "", LOADING gives the caller's text, LOADED gives width x height such as
            // "640x480", and FAILED gives null.
            description = "";
            break;
         case STATE_LOADING:
            description = loadingText;
            break;
         case STATE_LOADED:
            String w = getString("Width [Pixels]");
            String h = getString("Height [Pixels]");
            description = w + "x" + h;
            break;
         case STATE_FAILED:
            description = null;
            break;
         }
         
         return description;
      }
   }
   
   public boolean equals(Object obj)
   {
      if (false == obj instanceof Photo)
         return false;

      // Two photos are equal when their urls are equal; hashCode uses the same url, keeping the
      // two consistent.
      return ((Photo)obj).getUrl().equals(getUrl());
   }

   public int hashCode()
   {
      return getUrl().hashCode();
   }

   public boolean processChanges(AlbumItem a_item, AlbumItemCollection a_added, AlbumItemCollection a_kept)
   {
      // A changed rotation reports this local photo as added, even though Album.mergeImages has
      // already put it in kept.
      if (a_item.getInt ("RotationDegree", 0) != this.getInt ("RotationDegree", 0))
         a_added.addItem (this);
      
      return super.processChanges (a_item, a_added, a_kept);
   }
   
   public void removeLoadListener(PropertyListener listener)
   {
      synchronized(loadListeners)
      {
         loadListeners.remove(listener);
      }
   }

   @Override
   public String getSimpleClassName()   
   {
      return TAG_NAME;
   }


   @Override
   protected void writeExtraXml (Element a_data)
   {
      String size = getString ("Size [Bytes]");
      String modified = getString ("DateModified");
      String rotationDegree = getString ("RotationDegree");

      a_data.setAttribute (ATTR_URL, url);
      a_data.setAttribute (ATTR_SIZE, size);
      a_data.setAttribute (ATTR_MODIFIED, modified);
      // A rotation of 0 is left out; readExtraXml restores "0" when the attribute is missing.
      if (0 != Integer.parseInt (rotationDegree))
         a_data.setAttribute (ATTR_ROTATION_DEGREE, rotationDegree);
   }

   @Override
   protected void readExtraXml (Element a_data)
   {
      String url2 = a_data.getAttribute (ATTR_URL);
      String size = a_data.getAttribute (ATTR_SIZE);
      String modified = a_data.getAttribute (ATTR_MODIFIED);
      String rotationDegree = Integer.toString (0);
      rotationDegree = a_data.getAttribute (ATTR_ROTATION_DEGREE);
      // A missing attribute comes back from DOM getAttribute as an empty string, which is replaced
      // by "0".
      if (null == rotationDegree || 0 == rotationDegree.length ())
         rotationDegree = Integer.toString (0);
         
      // equals and hashCode depend on url, so reading XML into a photo already held in a
      // hash-based collection breaks that collection's lookups.
      url = url2;
      setString ("Size [Bytes]", size);
      setString ("DateModified", modified);
      setString ("RotationDegree", rotationDegree);
   }
}
