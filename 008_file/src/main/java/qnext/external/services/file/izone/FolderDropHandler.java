package qnext.external.services.file.izone;

import com.zalrelix.common.dialog.util.FileTransferHandler;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FolderVirtual;

import sun.awt.shell.ShellFolder;

/**
 * Drop target for the zone. Dropped files and folders become children of the zone root, except
 * hidden, missing or already shared paths.
 */
final class FolderDropHandler extends DropTarget {    
   private final IZonePanel panel;
   
   public FolderDropHandler(IZonePanel panel) {
      this.panel = panel;
   }
   
   public final void addFile(Object file) {
      if(!(file instanceof File)) return;

      File f = (File)file;
      // For root paths a ShellFolder is used in place of the plain File when one can be obtained;
      // if that fails, the plain File is kept.
      boolean isRoot = FileSupport.isRoot(f.getAbsolutePath());      
      if(isRoot) {
         try {
            f = ShellFolder.getShellFolder(f);
         }
         catch(FileNotFoundException e) {
            // keep the plain file
         }
         catch(InternalError e) {
            // keep the plain file
         }
      }
      // Hidden or missing entries are skipped without any message.
      if(f.isHidden() || !f.exists()) return;
      
      // A non-null result means the path is already shared, so nothing is added.
      String error = this.panel.root.getDuplicatedShare(f.getAbsolutePath());
      if(error != null) return;
      
      FolderVirtual child = new FolderVirtual(f);            
      panel.root.addChild(child);
   }
      
   public final void drop(DropTargetDropEvent dtde) {      
      boolean accepted = false;
      try {
         // A drop with no data flavors is neither accepted nor rejected, and the view is not
         // refreshed.
         DataFlavor[] flavors = dtde.getCurrentDataFlavors();         
         if(flavors.length > 0) {        
            dtde.acceptDrop(dtde.getDropAction());             
            accepted = true;
            Object transferData = null;
            if(dtde.getTransferable().isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
               transferData = dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            }
            else if(dtde.getTransferable().isDataFlavorSupported(DataFlavor.stringFlavor)) {  
               transferData = dtde.getTransferable().getTransferData(DataFlavor.stringFlavor);                   
               // Each non-blank line is parsed as a file URI, and files that do not exist are
               // dropped.
               StringTokenizer st = new StringTokenizer((String)transferData, "\r\n");                

               List droppedFiles = new ArrayList();
               try {    
                  while(st.hasMoreTokens()) {
                     String token = st.nextToken().trim();
                     if (token.length() > 0) {
                        File f = new File(new URI(token));
                        if (f.exists()) droppedFiles.add(f);                     
                     }
                  }             
               }
               catch(Exception x) {
                  // If any line fails to parse, the files come from FileTransferHandler instead.
                  droppedFiles.clear();
                  File[] tmp = FileTransferHandler.getFiles(dtde.getTransferable());
                  for(int i=0; i < tmp.length; i++) droppedFiles.add(tmp[i]);                     
               }
               // An empty list leaves nothing to add, but the drop still completes.
               transferData = droppedFiles.size() > 0 ? droppedFiles : null;
            }           
            if(transferData instanceof List) {
               int startIndex = 0;
               try {                                          
                  // The row count before adding marks the first new row, so only the added rows
                  // get selected.
                  startIndex = panel.getRowCount();
                  List list = (List)transferData;
                  for(int i=0; i < list.size(); i++) this.addFile(list.get(i));
                  panel.selectRowsFrom(startIndex);                  
               }
               finally {
               }
            }
            dtde.dropComplete(true);            
            panel.updateFolderTable();            
         }         
      }
      catch(Exception e) {
         // Any exception ends the drop as failed and prints the event and the exception.
         if (accepted) dtde.dropComplete(false);
         else dtde.rejectDrop();
         System.err.println(dtde.toString());
         e.printStackTrace();
      }
   }   
}
