package com.zalrelix.common.dialog.choosers.file;

import com.zalrelix.common.dialog.choosers.ChooserDialog;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import qnext.services.api.SkinAPI;

/**
 * The Java file chooser the client shows where the system has no native one, in a modal dialog
 * over the owner. An approve label opens files to save ("save"); without one it opens files to
 * read, several at once.
 */
public class FileChooserDialog extends ChooserDialog {

   /**
    * A filter as the chooser shows it: the given filter, described by its toString.
    */
   private static class ChooserFilter extends javax.swing.filechooser.FileFilter {

      private final java.io.FileFilter filter;

      ChooserFilter(java.io.FileFilter filter) {
         this.filter = filter;
      }

      @Override
      public boolean accept(File file) {
         return filter.accept(file);
      }

      @Override
      public String getDescription() {
         return filter.toString();
      }
   }

   /**
    * The chooser: a file chooser that, once its dialog has closed, reports no selection (null)
    * unless it was approved; while it is shown, Swing reads its selection as usual.
    */
   public static class Chooser extends ApprovingChooser {

      /** Makes the filter at that index of the given filters the one in use. */
      public void setActiveFilter(int index) {
         javax.swing.filechooser.FileFilter[] filters = getChoosableFileFilters();
         if (index >= 0 && index < filters.length) {
            setFileFilter(filters[index]);
         }
      }

      @Override
      public File getSelectedFile() {
         return approved || isShowing() ? super.getSelectedFile() : null;
      }

      @Override
      public File[] getSelectedFiles() {
         if (!approved && !isShowing()) {
            return null;
         }
         File[] files = super.getSelectedFiles();
         if (files.length == 0 && super.getSelectedFile() != null) {
            return new File[] { super.getSelectedFile() };
         }
         return files;
      }
   }

   private final Chooser chooser;

   private FileChooserDialog(JFrame owner, String title, boolean modal, Chooser chooser) {
      super(owner,title,modal,chooser);
      this.chooser = chooser;
   }

   /**
    * @param approveLabel the label of the approve button (null to open files)
    * @param dereference follow links to their targets
    * @param filters the filters to choose from (null for all files)
    * @param fileName the file name proposed
    */
   public FileChooserDialog(SkinAPI api, JFrame owner, String title, String approveLabel, File folder, boolean dereference,
      java.io.FileFilter[] filters, String fileName) {
      this(owner,title,true,new Chooser());
      chooser.setCurrentDirectory(folder);
      if (approveLabel != null) {
         chooser.setDialogType(JFileChooser.SAVE_DIALOG);
         chooser.setApproveButtonText(approveLabel);
      } else {
         chooser.setMultiSelectionEnabled(true);
      }
      if (filters != null && filters.length > 0) {
         chooser.setAcceptAllFileFilterUsed(false);
         for (int i = 0; i < filters.length; i++) {
            chooser.addChoosableFileFilter(new ChooserFilter(filters[i]));
         }
      }
      if (fileName != null && fileName.length() > 0) {
         chooser.setSelectedFile(new File(folder,fileName));
      }
      realize(owner);
   }

   public Chooser getChooser() {
      return chooser;
   }

}
