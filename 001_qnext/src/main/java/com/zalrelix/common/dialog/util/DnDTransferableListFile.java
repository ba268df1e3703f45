package com.zalrelix.common.dialog.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Tells the flavors of a drag and drop that carry files: a Java file list, or a text/uri-list as
 * some desktops offer it (FileTransferHandler reads both).
 */
public final class DnDTransferableListFile
{
   private DnDTransferableListFile()
   {
   }

   public static boolean isFileFlavor(DataFlavor flavor)
   {
      return DataFlavor.javaFileListFlavor.equals(flavor)
         || (null != flavor && "text".equals(flavor.getPrimaryType()) && "uri-list".equals(flavor.getSubType()));
   }

   /**
    * Whether the transfer offers one of the file flavors.
    */
   public static boolean isFileFlavorSupported(Transferable transferable)
   {
      DataFlavor[] flavors = transferable.getTransferDataFlavors();
      for (int i = 0; null != flavors && i < flavors.length; i++)
      {
         if (isFileFlavor(flavors[i]))
            return true;
      }
      return false;
   }
}
