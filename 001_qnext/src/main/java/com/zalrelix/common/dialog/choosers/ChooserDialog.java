package com.zalrelix.common.dialog.choosers;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * A Java file chooser in a dialog over its owner: the dialog closes on approve or cancel, and
 * the chooser remembers whether it was approved.
 */
public abstract class ChooserDialog {

   /** A file chooser that knows whether its last choice was approved. */
   public static class ApprovingChooser extends JFileChooser {

      protected boolean approved = false;
   }

   private final JDialog dialog;
   private final ApprovingChooser chooser;

   protected ChooserDialog(JFrame owner, String title, boolean modal, ApprovingChooser chooser) {
      this.dialog = new JDialog(owner,title,modal);
      this.chooser = chooser;
   }

   /**
    * Puts the configured chooser into the dialog and places it over the owner.
    */
   protected void realize(JFrame owner) {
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

   /** Shows the dialog; a modal one returns once a choice was made or the dialog closed. */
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
