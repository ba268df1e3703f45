package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A dialog whose content is a skin window. Closing it hides it, as far as its listeners let it.
 */
public class SkinDialog extends JDialog implements SkinFrame {

   private static final long serialVersionUID = 1L;

   private final SkinFrameSupport listeners = new SkinFrameSupport();
   private final Skin skin;
   private final SkinWindow content;
   private final Component parent;

   /**
    * @param parent the window (or a component of it) the dialog belongs to; may be null
    * @param bounds where to show it; null centres it over the parent at the skin's size
    */
   public SkinDialog(Skin skin, ApplicationCallback callback, Component parent, String id, boolean modal, Rectangle bounds) throws SkinException {
      super(ownerOf(parent),modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
      this.skin = skin;
      this.parent = parent;
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      content = new SkinWindow(this,skin,id,callback);
      setContentPane(content);
      if (content.getTitle().length() > 0) {
         setTitle(content.getTitle());
      }
      setResizable(content.isSizeable());
      content.setPreferredSize(content.getDefaultFrameSize());
      pack();
      if (bounds != null) {
         setBounds(bounds);
      } else {
         setLocationRelativeTo(parent);
      }
   }

   private static Window ownerOf(Component parent) {
      if (parent == null) {
         return null;
      }
      return parent instanceof Window ? (Window)parent : SwingUtilities.getWindowAncestor(parent);
   }

   public Skin getSkin() {
      return skin;
   }

   public SkinWindow getSkinContentPane() {
      return content;
   }

   /**
    * The frame the dialog belongs to, or null when it has none.
    */
   public JFrame getFrame() {
      Window w = getOwner();
      while (w != null && !(w instanceof JFrame)) {
         w = w.getOwner();
      }
      return (JFrame)w;
   }

   public void addSkinFrameListener(SkinFrameListener listener) {
      listeners.add(listener);
   }

   public void removeSkinFrameListener(SkinFrameListener listener) {
      listeners.remove(listener);
   }

   /**
    * Sets the title as given, without a string table look-up.
    */
   public void setTitleAbsolute(String title) {
      super.setTitle(title);
   }

   /**
    * Sizes the dialog to what its content asks for and keeps it over its parent.
    */
   public void autoSize() {
      content.setPreferredSize(null);
      pack();
      if (getWidth() < content.getDefaultFrameSize().width || getHeight() < content.getDefaultFrameSize().height) {
         content.setPreferredSize(content.getDefaultFrameSize());
         pack();
      }
      if (!isVisible()) {
         setLocationRelativeTo(parent);
      }
   }

   @Override
   public void setVisible(boolean visible) {
      if (visible == isVisible()) {
         if (visible) {
            toFront();
         }
         return;
      }
      if (visible) {
         // A modal dialog blocks in super.setVisible, so the listeners are told first
         listeners.shown();
         super.setVisible(true);
      } else {
         if (!listeners.hide()) {
            return;
         }
         super.setVisible(false);
         listeners.hidden();
      }
   }

   @Override
   protected void processWindowEvent(WindowEvent e) {
      super.processWindowEvent(e);
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
         setVisible(false);
      }
   }

   @Override
   public void dispose() {
      if (skin.getBridge() != null) {
         skin.getBridge().unregisterWindow(this,content);
      }
      content.release();
      super.dispose();
   }

}
