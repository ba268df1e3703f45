/*
 * Holds an album's sub-albums and photos together with a current flag and a cover id, and stores
 * all of it as XML with each child item as a nested element. mergeWith compares this album against
 * another snapshot of it. Items are matched by Duid: items found only in the other snapshot go
 * into the added collection, matched local items go into kept, and matched sub-albums are merged
 * recursively. Each merge step then marks the album dirty with whether anything differed. clone
 * writes the album to a fresh XML root and reads it back into a new Album, so the copy holds
 * exactly what the XML form carries.
 */
package qnext.external.services.sphoto.album.image;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.lib.util.base.xml.XmlStorable;
import qnext.external.services.lib.util.base.xml.XmlUtils;
import qnext.external.services.lib.xml.dom.serial.XmlUtil;
import qnext.external.services.sphoto.album.AlbumItem;
import qnext.external.services.sphoto.album.AlbumItemCollection;
import qnext.external.services.sphoto.core.pyramid.node.AlbumNode;

public class Album extends qnext.external.services.sphoto.album.Album implements XmlStorable
{
   public static final String TAG_NAME = "Album";

   private boolean current;
   private Duid cover;

   protected static final String ATTR_CURRENT = "current";
   protected static final String ATTR_COVER = "cover";

   public Album ()
   {
      // Placeholder name used when the album is built without one, for example before readXml
      // fills it in.
      this ("NOT AVAILABLE");
   }

   public Album (String a_strName)
   {
      // The info record is created with the AlbumNode type id, so every album starts with its own
      // empty record.
      super (a_strName, new DataRecord (AlbumNode.TUID));
   }

   public void updateChildren (Collection a_vChildren)
   {
      // Replaces the photo list rather than appending to it. An empty collection leaves the album
      // with no photos, because addPhotos then skips the call.
      clearPhotos ();
      addPhotos (a_vChildren);
   }

   public void addPhotos (Collection a_vChildren)
   {
      // An empty collection never reaches the superclass. A null collection throws a
      // NullPointerException here.
      if (0 < a_vChildren.size ())
         super.addPhotos (a_vChildren);
   }

   public boolean isCurrent ()
   {
      return current;
   }

   public void setCurrent (boolean a_bCurrent)
   {
      current = a_bCurrent;
   }

   public Duid getCover ()
   {
      return cover;
   }

   public void setCover (Duid a_cover)
   {
      cover = a_cover;
   }

   public void setSettings (DataRecord a_settings)
   {
      // Replaces the inherited info record with the caller's record instead of copying values into
      // it.
      info = a_settings;
   }

   protected void mergeAlbums (Album a_other, AlbumItemCollection a_added, AlbumItemCollection a_kept)
   {
      Map mSubAlbums = getSubAlbumMap ();
      Collection vOtherSubAlbums = a_other.getSubAlbums ();;

      // Assume the sub-albums have changed if the number do not match.
      boolean bChanged = mSubAlbums.size () != vOtherSubAlbums.size ();

      Iterator i = vOtherSubAlbums.iterator ();

      while (true == i.hasNext ())
      {
         Album other = (Album) i.next ();

         // The local map is looked up with the other album's Duid, so identity across snapshots is
         // the Duid, not the name.
         Album sub = (Album) mSubAlbums.get (other.getDuid ());

         if (null == sub)
         {
            // The other snapshot's object, not a local one, is reported as added.
            a_added.addItem (other);
            bChanged = true;
         }
         else
         {
            a_kept.addItem (sub);

            // Recursion merges the whole subtree; the flag follows the sub-album's mergeWith
            // result, which is its superclass processChanges result.
            if (true == sub.mergeWith (other, a_added, a_kept))
               bChanged = true;
         }
      }

      // Null-safe cover comparison: two null covers count as equal, and one null with one set
      // counts as a change.
      if (null == getCover () ? null != a_other.getCover () : !getCover ().equals (a_other.getCover ()))
         bChanged = true;

      // Called on every merge, with false when nothing differed.
      markDirty (bChanged);
   }

   protected void mergeImages (Album a_other, AlbumItemCollection a_added, AlbumItemCollection a_kept)
   {
      Map mPhotos = getPhotoMap ();
      Collection vOtherPhotos = a_other.getPhotos ();

      // Assume the photos have changed if the number do not match.
      boolean bChanged = mPhotos.size () != vOtherPhotos.size ();

      Iterator i = vOtherPhotos.iterator ();

      while (true == i.hasNext ())
      {
         Photo other = (Photo) i.next ();

         Photo photo = (Photo) mPhotos.get (other.getDuid ());

         if (null == photo)
         {
            a_added.addItem (other);
            bChanged = true;
         }
         else
         {
            a_kept.addItem (photo);

            // Photo.processChanges may also place this local photo in added when its rotation
            // differs, so one photo can appear in both collections.
            if (true == photo.processChanges (other, a_added, a_kept))
               bChanged = true;
         }
      }

      markDirty (bChanged);
   }

   /**
    * Sub-albums are merged before photos, and both before the superclass compares the album
    * itself. Only the superclass result is returned.
    */
   public boolean mergeWith (Album a_other, AlbumItemCollection a_added, AlbumItemCollection a_kept)
   {
      mergeAlbums (a_other, a_added, a_kept);
      mergeImages (a_other, a_added, a_kept);
      return super.processChanges (a_other, a_added, a_kept);
   }

   public Object clone () throws CloneNotSupportedException
   {
      // Deep copy through XML: readExtraXml builds new Album and Photo objects for every child, so
      // no child is shared with the original.
      Album clone = new Album ();
      Element data = XmlUtil.createDocumentRoot(TAG_NAME);

      writeXml(data);

      clone.readXml(data);

      return clone;
   }

   @Override
   public String getSimpleClassName()
   {
      return TAG_NAME;
   }

   @Override
   protected void writeExtraXml (Element a_data)
   {
      // The flag is written only when true; readExtraXml defaults a missing attribute to false, so
      // a round trip keeps the value.
      if (current)
         a_data.setAttribute (ATTR_CURRENT, Boolean.toString (current));

      if (null != cover)
         a_data.setAttribute (ATTR_COVER, cover.toString ());

      // Each child element is named by its item's getSimpleClassName, "Album" or "Image", which
      // are the two tags readExtraXml dispatches on.
      List vItems = getAllItems ();
      Iterator i = vItems.iterator ();
      while (true == i.hasNext ())
      {
         AlbumItem item = (AlbumItem) i.next ();

         // Step 1 - Create a child element
         Element childElement = XmlUtils.addChild (a_data, item.getSimpleClassName ());

         // Step 2 - Initialize the child element with the info    
         item.writeXml (childElement);
      }
   }

   @Override
   protected void readExtraXml (Element a_data)
   {
      current = XmlUtils.getBoolean (a_data.getAttributes (), ATTR_CURRENT, false);

      String sCover = XmlUtils.getString (a_data.getAttributes (), ATTR_COVER, null);
      if (null != sCover)
         cover = Duid.parse (sCover);

      // Iterate through all the child elements
      NodeList childElements = a_data.getChildNodes ();
      // Text and whitespace nodes are skipped, and elements with any other name are ignored.
      for (int i = 0; i < childElements.getLength (); i++)
      {
         Node child = childElements.item (i);
         String sNodeName = child.getNodeName ();
         if (child.getNodeType () == Node.ELEMENT_NODE)
         {
            Element childElement = (Element) child;

            if (Album.TAG_NAME.equals (sNodeName))
            {
               Album album = new Album ();

               album.readXml (childElement);

               // Items are added to whatever the album already holds; nothing is cleared first.
               addItem (album);
            }
            else if (Photo.TAG_NAME.equals (sNodeName))
            {
               Photo image = new Photo ();

               image.readXml (childElement);

               addItem (image);
            }
         }
      }
   }
}
