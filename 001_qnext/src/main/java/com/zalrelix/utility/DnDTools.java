package com.zalrelix.utility;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads the files of a drop, whether they come as a Java file list or as a URI list (as some
 * desktops send them).
 */
public final class DnDTools {

   private DnDTools() {
   }

   /**
    * The dropped files as a list of File, or null when the drop holds none. The drop must already
    * be accepted.
    */
   public static List processDropFiles(DropTargetDropEvent evt) {
      Transferable t = evt.getTransferable();
      try {
         if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return new ArrayList((List)t.getTransferData(DataFlavor.javaFileListFlavor));
         }
         DataFlavor uriList = new DataFlavor("text/uri-list;class=java.lang.String");
         if (t.isDataFlavorSupported(uriList)) {
            List files = new ArrayList();
            StringTokenizer st = new StringTokenizer((String)t.getTransferData(uriList),"\r\n");
            while (st.hasMoreTokens()) {
               String line = st.nextToken().trim();
               if (line.length() == 0 || line.startsWith("#")) {
                  continue;
               }
               try {
                  files.add(new File(new URI(line)));
               } catch (Exception exc) {
                  // not a file URI
               }
            }
            return files.isEmpty() ? null : files;
         }
      } catch (Exception exc) {
         exc.printStackTrace();
      }
      return null;
   }

}
