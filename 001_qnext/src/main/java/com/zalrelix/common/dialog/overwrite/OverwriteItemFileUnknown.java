package com.zalrelix.common.dialog.overwrite;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.Icon;

import com.zalrelix.skin.Skin;

import qnext.services.api.SkinAPI;

/**
 * One side of an overwrite question: a file known by its path, with the icon, size and date where
 * they are known (null where not), such as a file still to be received.
 */
public class OverwriteItemFileUnknown {

   protected final SkinAPI api;
   protected final String path;
   protected Icon icon;
   protected Long size;
   protected Date date;

   public OverwriteItemFileUnknown(SkinAPI api, String path) {
      this(api,path,null,null,null);
   }

   public OverwriteItemFileUnknown(SkinAPI api, String path, Icon icon, Long size, Date date) {
      this.api = api;
      this.path = path;
      this.icon = icon;
      this.size = size;
      this.date = date;
   }

   public String getPath() {
      return path;
   }

   /** The last element of the path. */
   public String getName() {
      return (path == null) ? "" : new File(path).getName();
   }

   public Icon getIcon() {
      return icon;
   }

   public Long getSize() {
      return size;
   }

   public Date getDate() {
      return date;
   }

   /**
    * The line shown under the name: "12,345 bytes, <date>", with "?" for what isn't known.
    */
   public String getDetails() {
      String bytes = (size == null) ? "?" : java.text.NumberFormat.getIntegerInstance().format(size.longValue());
      String when = (date == null) ? "?" : DateFormat.getDateTimeInstance().format(date);
      return bytes + " " + label(api,"overwrite.bytes","bytes") + ", " + when;
   }

   /** The skin's string for key, or def where the skin has none. */
   static String label(SkinAPI api, String key, String def) {
      Skin skin = (api == null) ? null : api.getSkin();
      String value = (skin == null) ? null : skin.findStringTableEntry(key,true);
      return (value == null) ? def : value;
   }
}
