package com.zalrelix.common.dialog.overwrite;

import java.io.File;
import java.util.Date;

import qnext.services.api.IconAPI;
import qnext.services.api.SkinAPI;

/**
 * The file on disk that an overwrite would replace: its size, date and (given an IconAPI) its
 * system icon are read from the file.
 */
public class OverwriteItemFile extends OverwriteItemFileUnknown {

   public OverwriteItemFile(SkinAPI api, File file) {
      this(api,null,file);
   }

   public OverwriteItemFile(SkinAPI api, IconAPI iconApi, File file) {
      super(api,file.getPath());
      if (file.exists()) {
         size = Long.valueOf(file.length());
         date = new Date(file.lastModified());
      }
      if (iconApi != null) {
         icon = iconApi.getFileIcon(file,false,true);
      }
   }
}
