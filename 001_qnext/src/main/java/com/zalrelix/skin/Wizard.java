package com.zalrelix.skin;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A modal dialog that leads the user through pages, one at a time, with Back, Next, Finish and
 * Cancel. Finish asks the subclass to check the input (validateInput) and then to act on it
 * (submit); the status line under the pages tells how that goes.
 */
public abstract class Wizard {

   /** The window of the wizard. */
   protected final JDialog wizardWindow;

   private final Skin skin;
   private final CardLayout cards = new CardLayout();
   private final JPanel pagePanel = new JPanel(cards);
   private final ArrayList pages = new ArrayList();
   private final ArrayList changeListeners = new ArrayList();
   private final JLabel statusLabel = new JLabel(" ");
   private final JButton backButton;
   private final JButton nextButton;
   private final JButton finishButton;
   private final JButton cancelButton;
   private int current = 0;
   private boolean enabled = true;

   /**
    * @param skin the skin whose string table labels the buttons
    * @param owner the window the wizard belongs to
    * @param title the wizard's title
    * @param size the size of the wizard's window
    */
   public Wizard(Skin skin, JFrame owner, String title, Dimension size) {
      this.skin = skin;
      wizardWindow = new JDialog(owner,title,true);
      wizardWindow.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      backButton = createButton("wizard.back");
      nextButton = createButton("wizard.next");
      finishButton = createButton("wizard.finish");
      cancelButton = createButton("cancel");
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(backButton);
      buttons.add(nextButton);
      buttons.add(finishButton);
      buttons.add(cancelButton);
      JPanel south = new JPanel(new BorderLayout());
      statusLabel.setBorder(BorderFactory.createEmptyBorder(2,8,2,8));
      south.add(statusLabel,BorderLayout.NORTH);
      south.add(buttons,BorderLayout.SOUTH);
      wizardWindow.getContentPane().setLayout(new BorderLayout());
      wizardWindow.getContentPane().add(pagePanel,BorderLayout.CENTER);
      wizardWindow.getContentPane().add(south,BorderLayout.SOUTH);
      wizardWindow.setSize(size);
      wizardWindow.setLocationRelativeTo(owner);
   }

   private JButton createButton(String key) {
      JButton button = new JButton(skin.findStringTableEntry(key));
      button.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            buttonPressed((JButton)e.getSource());
         }
      });
      return button;
   }

   private void buttonPressed(JButton button) {
      if (button == backButton) {
         showPage(current - 1);
      } else if (button == nextButton) {
         showPage(current + 1);
      } else if (button == finishButton) {
         setStatus(" ");
         if (validateInput()) {
            submit();
         }
      } else if (button == cancelButton) {
         hide();
      }
   }

   /** Adds a page after the ones there. */
   public void addPage(JComponent page) {
      pagePanel.add(page,Integer.toString(pages.size()));
      pages.add(page);
      updateButtons();
   }

   /** Shows the page at that index; an index past either end is ignored. */
   public void showPage(int index) {
      if (index < 0 || index >= pages.size()) {
         return;
      }
      current = index;
      cards.show(pagePanel,Integer.toString(index));
      updateButtons();
   }

   private void updateButtons() {
      backButton.setEnabled(enabled && current > 0);
      nextButton.setEnabled(enabled && current < pages.size() - 1);
      finishButton.setEnabled(enabled && pages.size() > 0);
      cancelButton.setEnabled(true);
   }

   /**
    * Enables or disables the buttons (while the subclass works, or once it has finished).
    */
   public void setControlStates(boolean back, boolean next, boolean finish, boolean cancel) {
      backButton.setEnabled(back);
      nextButton.setEnabled(next);
      finishButton.setEnabled(finish);
      cancelButton.setEnabled(cancel);
   }

   /**
    * Enables the wizard's pages and buttons, or disables them (Cancel and the window's close box
    * stay usable); the change listeners are told.
    */
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
      setTreeEnabled(pagePanel,enabled);
      updateButtons();
      ChangeEvent event = new ChangeEvent(this);
      Object[] listeners = changeListeners.toArray();
      for (int i = 0; i < listeners.length; i++) {
         ((ChangeListener)listeners[i]).stateChanged(event);
      }
   }

   public boolean isEnabled() {
      return enabled;
   }

   private static void setTreeEnabled(java.awt.Container container, boolean enabled) {
      for (int i = 0; i < container.getComponentCount(); i++) {
         java.awt.Component c = container.getComponent(i);
         c.setEnabled(enabled);
         if (c instanceof java.awt.Container) {
            setTreeEnabled((java.awt.Container)c,enabled);
         }
      }
   }

   /** Told when the wizard is enabled or disabled. */
   public void addChangeListener(ChangeListener listener) {
      changeListeners.add(listener);
   }

   /** Shows a message in the status line. */
   public void setStatus(String message) {
      showStatus(message,Color.black);
   }

   /** Shows an error in the status line. */
   public void setError(String message) {
      showStatus(message,skin.resolveColor("Status.Error.Color",new Color(128,0,0)));
   }

   private void showStatus(final String message, final Color color) {
      Runnable show = new Runnable() {
         public void run() {
            statusLabel.setForeground(color);
            statusLabel.setText(message == null || message.length() == 0 ? " " : message);
         }
      };
      if (javax.swing.SwingUtilities.isEventDispatchThread()) {
         show.run();
      } else {
         javax.swing.SwingUtilities.invokeLater(show);
      }
   }

   /** Shows the wizard at its first page and returns once it was closed. */
   public void show() {
      showPage(0);
      wizardWindow.setVisible(true);
   }

   public void hide() {
      wizardWindow.setVisible(false);
   }

   public void dispose() {
      wizardWindow.dispose();
   }

   /** @return true when the input may be submitted; else the subclass shows why not. */
   protected abstract boolean validateInput();

   /** Acts on the input once it is valid. */
   protected abstract void submit();

}
