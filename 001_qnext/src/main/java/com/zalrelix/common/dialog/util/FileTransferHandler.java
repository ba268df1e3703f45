package com.zalrelix.common.dialog.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads the files of a drag and drop: a Java file list where the source offers one, else a text
 * with one file a line, either as a file: URI or as a plain path.
 */
public final class FileTransferHandler
{
   private FileTransferHandler()
   {
   }

   /**
    * The dropped files that exist; an empty array when the data holds none or cannot be read.
    */
   public static File[] getFiles(Transferable transferable)
   {
      List files = new ArrayList();
      try
      {
         if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
         {
            List list = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
            for (int i = 0; i < list.size(); i++)
            {
               if (list.get(i) instanceof File)
                  files.add(list.get(i));
            }
         }
         else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor))
         {
            String text = (String)transferable.getTransferData(DataFlavor.stringFlavor);
            StringTokenizer st = new StringTokenizer(text, "\r\n");
            while (st.hasMoreTokens())
            {
               String line = st.nextToken().trim();
               // lines starting with '#' are comments in a text/uri-list
               if (line.length() == 0 || line.startsWith("#"))
                  continue;
               File file;
               try
               {
                  file = line.startsWith("file:") ? new File(new URI(line)) : new File(line);
               }
               catch (Exception e)
               {
                  continue;
               }
               if (file.exists())
                  files.add(file);
            }
         }
      }
      catch (Exception e)
      {
         // unreadable drop data: the files read so far are kept
      }
      return (File[])files.toArray(new File[files.size()]);
   }
}
