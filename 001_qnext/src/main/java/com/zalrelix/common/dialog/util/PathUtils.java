package com.zalrelix.common.dialog.util;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/**
 * Folders the file dialogs start in.
 */
public class PathUtils
{
   /**
    * The folder a file chooser opens in by default: the user's documents folder, as the platform
    * names it.
    */
   public static File getDefaultDirectory()
   {
      return FileSystemView.getFileSystemView().getDefaultDirectory();
   }
}
