/*
 * Holds the static helpers the Instance components call from their constructors and getters:
 * finding the scroll pane that wraps a component, and copying the template's text, image and
 * action attributes onto it. The text, image and action helpers do nothing when the template or
 * its attribute is missing.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;

/**
 * What the Instance components share: their text, image and action from the template.
 */
final class InstanceSupport {

   private InstanceSupport() {
   }

   /**
    * A component shown as the view of a JScrollPane's viewport is represented by the scroll pane.
    * Otherwise c itself is returned, including when c sits in a viewport with no scroll pane
    * around it.
    */
   static JComponent getBaseComponent(JComponent c) {
      Component parent = c.getParent();
      if (parent instanceof JViewport && parent.getParent() instanceof JScrollPane) {
         return (JScrollPane)parent.getParent();
      }
      return c;
   }

   static void applyText(AbstractButton button, SkinFrame frame, ComponentTemplate template) {
      String text = template == null ? null : template.getAttribute("text");
      if (text != null) {
         Skin skin = frame == null ? Skin.getCurrent() : frame.getSkin();
         // Without a skin the attribute is shown as written; with one it is passed through the
         // skin's findStringTableEntry.
         button.setText(skin == null ? text : skin.findStringTableEntry(text));
      }
   }

   static void applyImage(JComponent c, ComponentTemplate template) {
      String image = template == null ? null : template.getAttribute("image");
      if (image == null) {
         return;
      }
      ImageIcon icon = Skin.findImage(image);
      if (icon == null) {
         return;
      }
      // Only labels and buttons get the icon; any other component, or an image that Skin.findImage
      // does not return, is left as it was.
      if (c instanceof JLabel) {
         ((JLabel)c).setIcon(icon);
      } else if (c instanceof AbstractButton) {
         ((AbstractButton)c).setIcon(icon);
      }
   }

   /**
    * Sends the template's action to the window the component belongs to when it is used.
    */
   static void bindAction(final JComponent c, final SkinFrame frame, ComponentTemplate template) {
      final String action = template == null ? null : template.getAttribute("action");
      if (action == null || action.length() == 0) {
         return;
      }
      ActionListener listener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // The window is found when the event fires, through the frame or else from the
            // component.
            SkinWindow window = frame != null ? frame.getSkinContentPane() : SkinWindow.getSkinFrame(c);
            if (window != null) {
               window.performAction((InstanceQuery)c,action);
            }
         }
      };
      if (c instanceof AbstractButton) {
         ((AbstractButton)c).addActionListener(listener);
      } else if (c instanceof JTextField) {
         ((JTextField)c).addActionListener(listener);
      }
   }

}
