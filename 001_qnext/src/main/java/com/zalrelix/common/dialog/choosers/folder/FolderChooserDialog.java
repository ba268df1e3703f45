package com.zalrelix.common.dialog.choosers.folder;

import com.zalrelix.common.dialog.choosers.ChooserDialog;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import qnext.services.api.SkinAPI;

/**
 * The Java folder chooser the client shows where the system has no native one, in a modal dialog
 * over the owner, starting in the first of the given folders.
 */
public class FolderChooserDialog extends ChooserDialog {

   /** The chooser: a folder chooser that reports no folder (null) unless it was approved. */
   public static class Chooser extends ApprovingChooser {

      public File getSelectedFolder() {
         return approved ? getSelectedFile() : null;
      }
   }

   private final Chooser chooser;

   private FolderChooserDialog(JFrame owner, String title, boolean modal, Chooser chooser) {
      super(owner,title,modal,chooser);
      this.chooser = chooser;
   }

   /**
    * @param title the dialog's title (null for none)
    * @param modal whether the dialog blocks its owner
    * @param showHidden show hidden folders
    * @param allowNew whether the user may make a folder (the Java chooser always offers it)
    * @param roots the folders to start in (the first one)
    * @param showFiles show the files of the folders too
    */
   public FolderChooserDialog(SkinAPI api, JFrame owner, String title, boolean modal, boolean showHidden, boolean allowNew,
      File[] roots, boolean showFiles) {
      this(owner,title,modal,new Chooser());
      chooser.setFileSelectionMode(showFiles ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY);
      chooser.setFileHidingEnabled(!showHidden);
      if (roots != null && roots.length > 0 && roots[0] != null) {
         chooser.setCurrentDirectory(roots[0]);
      }
      realize(owner);
   }

   public Chooser getChooser() {
      return chooser;
   }

}
