package com.zalrelix.common.dialog.choosers.folder;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

import qnext.services.api.SkinAPI;

/**
 * The Java folder chooser the client shows where the system has no native one, in a modal dialog
 * over the owner, starting in the first of the given folders.
 */
public class FolderChooserDialog {

   /** The chooser: a folder chooser that reports no folder (null) unless it was approved. */
   public static class Chooser extends JFileChooser {

      private boolean approved = false;

      public File getSelectedFolder() {
         return approved ? getSelectedFile() : null;
      }
   }

   private final JDialog dialog;
   private final Chooser chooser = new Chooser();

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
      dialog = new JDialog(owner,title,modal);
      chooser.setFileSelectionMode(showFiles ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY);
      chooser.setFileHidingEnabled(!showHidden);
      if (roots != null && roots.length > 0 && roots[0] != null) {
         chooser.setCurrentDirectory(roots[0]);
      }
      chooser.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            chooser.approved = JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand());
            dialog.setVisible(false);
         }
      });
      dialog.getContentPane().add(chooser,BorderLayout.CENTER);
      dialog.pack();
      dialog.setLocationRelativeTo(owner);
   }

   public Chooser getChooser() {
      return chooser;
   }

   /** Shows the dialog; a modal one returns once a folder was chosen or the dialog closed. */
   public void show() {
      chooser.approved = false;
      dialog.setVisible(true);
   }

   public boolean isConfirmed() {
      return chooser.approved;
   }

   public void dispose() {
      dialog.dispose();
   }

}
