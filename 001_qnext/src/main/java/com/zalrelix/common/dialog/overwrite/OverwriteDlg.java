/*
 * Asks, in a Swing dialog, what to do with a file that would replace an existing one, and records
 * the answer. display builds the dialog afresh on each showing, resetting the answer to -1 and the
 * new name to null. Each button's listener stores its code, and the rename button also stores a
 * path, before calling hide. hide conceals the dialog and tells any hide listener. The caller sets
 * resumability, shows the dialog, then reads getAnswerCode and, for answer 2, getNewName.
 */
package com.zalrelix.common.dialog.overwrite;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.zalrelix.common.dialog.base.AbstractShowable;

import qnext.services.api.SkinAPI;

/**
 * Asks what to do when a file would replace an existing one. The answer codes: 0 overwrite, 1 skip,
 * 2 rename (to getNewName()), 3 overwrite all, 4 skip all; -1 when the dialog was closed. The
 * "all" answers are offered only while the dialog is resumable, that is while more files of the
 * same batch may follow.
 */
public class OverwriteDlg extends AbstractShowable {

   public static final int ANSWER_CANCEL = -1;
   public static final int ANSWER_OVERWRITE = 0;
   public static final int ANSWER_SKIP = 1;
   public static final int ANSWER_RENAME = 2;
   public static final int ANSWER_OVERWRITE_ALL = 3;
   public static final int ANSWER_SKIP_ALL = 4;

   private final SkinAPI api;
   private final Window owner;
   private final OverwriteItemFile existing;
   private final OverwriteItemFileUnknown incoming;
   /**
    * Only display reads this, so it must be set before the dialog is shown to add or drop the two
    * "all" buttons.
    */
   private boolean resumable = true;
   private int answerCode = ANSWER_CANCEL;
   private String newName;
   private JDialog dialog;

   public OverwriteDlg(SkinAPI api, Window owner, OverwriteItemFile existing, OverwriteItemFileUnknown incoming) {
      this.api = api;
      this.owner = owner;
      this.existing = existing;
      this.incoming = incoming;
   }

   public void setResumable(boolean resumable) {
      this.resumable = resumable;
   }

   /** Shows the dialog; mode 0 waits until it is answered or closed. */
   public void show(int mode) {
      // No hide listener is given. In mode 0 the call blocks until the dialog is hidden, so the
      // answer can be read as soon as it returns.
      show(mode,null);
   }

   public int getAnswerCode() {
      return answerCode;
   }

   /** The path chosen with answer 2: the new name in the folder of the existing file. */
   public String getNewName() {
      return newName;
   }

   protected void display(int mode) {
      // Reset on every showing so an earlier answer does not carry over. A dialog closed by its
      // window control or by Cancel is left at -1.
      answerCode = ANSWER_CANCEL;
      newName = null;
      // Mode 0 takes the default modality, so setVisible at the end of display blocks until hide;
      // any other mode returns at once.
      dialog = new JDialog(owner,label("overwrite.title","Confirm file replace"),
         (mode == 0) ? JDialog.DEFAULT_MODALITY_TYPE : JDialog.ModalityType.MODELESS);
      // The close control goes through hide rather than a plain dispose, so conceal runs and the
      // hide listener is still told.
      dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      dialog.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            hide();
         }
      });

      // Starts with the existing file's name; only the rename button reads it when pressed.
      final JTextField nameField = new JTextField(existing.getName());
      JPanel info = new JPanel(new GridLayout(0,1,4,4));
      info.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
      info.add(new JLabel(label("overwrite.question","This folder already contains the file") + " " + existing.getName()));
      info.add(new JLabel(existing.getName() + " - " + existing.getDetails(),existing.getIcon(),JLabel.LEFT));
      info.add(new JLabel(label("overwrite.replace","Replace it with") + ":"));
      info.add(new JLabel(incoming.getName() + " - " + incoming.getDetails(),incoming.getIcon(),JLabel.LEFT));
      info.add(new JLabel(label("overwrite.rename","New name") + ":"));
      info.add(nameField);

      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      addButton(buttons,"overwrite.button.overwrite","Overwrite",ANSWER_OVERWRITE,null);
      addButton(buttons,"overwrite.button.skip","Skip",ANSWER_SKIP,null);
      addButton(buttons,"overwrite.button.rename","Rename",ANSWER_RENAME,nameField);
      if (resumable) {
         addButton(buttons,"overwrite.button.overwriteall","Overwrite all",ANSWER_OVERWRITE_ALL,null);
         addButton(buttons,"overwrite.button.skipall","Skip all",ANSWER_SKIP_ALL,null);
      }
      addButton(buttons,"overwrite.button.cancel","Cancel",ANSWER_CANCEL,null);

      dialog.getContentPane().add(info,BorderLayout.CENTER);
      dialog.getContentPane().add(buttons,BorderLayout.SOUTH);
      dialog.pack();
      dialog.setLocationRelativeTo(owner);
      dialog.setVisible(true);
   }

   protected void conceal() {
      if (dialog != null) {
         dialog.setVisible(false);
         dialog.dispose();
      }
   }

   /** Answers with code; the rename button also takes the name of the field (an empty name answers nothing). */
   private void addButton(JPanel panel, String key, String def, final int code, final JTextField nameField) {
      JButton button = new JButton(label(key,def));
      button.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Only the rename button is given the field. For the others this block is skipped and
            // just the code is stored.
            if (nameField != null) {
               String name = nameField.getText().trim();
               if (name.length() == 0) {
                  return;
               }
               // With an existing path of /home/u/a.txt and "b.txt" typed, the new name is
               // /home/u/b.txt. A path with no parent folder keeps the name as typed.
               File folder = new File(existing.getPath()).getParentFile();
               newName = (folder == null) ? name : new File(folder,name).getPath();
            }
            // Set before hide so a hide listener, which is called inside hide, already sees the
            // answer.
            answerCode = code;
            hide();
         }
      });
      panel.add(button);
   }

   private String label(String key, String def) {
      // Shares the skin string lookup with the item classes, falling back to def when the skin has
      // no entry for key.
      return OverwriteItemFileUnknown.label(api,key,def);
   }
}
