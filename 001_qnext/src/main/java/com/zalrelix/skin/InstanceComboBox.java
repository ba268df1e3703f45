/*
 * Builds a JComboBox from a skin template with name, border and realizeComponent only, and adds a
 * rollover flag that callers can freeze. setRollover copies the flag onto the model of the arrow
 * button that getButton finds and then repaints, unless lockButtonRollover(true) has frozen it.
 */
package com.zalrelix.skin;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JComboBox;

/**
 * A JComboBox that a skin window builds from a template.
 */
public class InstanceComboBox extends JComboBox implements InstanceQuery {

   private static final long serialVersionUID = 1L;

   private final SkinFrame skinFrame;
   private final ComponentTemplate componentTemplate;
   private final FrameComponent frameComponent;

   public InstanceComboBox(SkinFrame frame, ComponentTemplate template, FrameComponent frameComponent, Insets insets) {
      this.skinFrame = frame;
      this.componentTemplate = template;
      // A null frame component becomes a plain FrameComponent, so the final field is never null.
      this.frameComponent = frameComponent == null ? new FrameComponent() : frameComponent;
      if (template != null) {
         setName(template.getName());
      }
      if (insets != null && (insets.top | insets.left | insets.bottom | insets.right) != 0) {
         setBorder(javax.swing.BorderFactory.createEmptyBorder(insets.top,insets.left,insets.bottom,insets.right));
      }
      this.frameComponent.realizeComponent(frame == null ? Skin.getCurrent() : frame.getSkin(),this,template);
   }

   public ComponentTemplate getComponentTemplate() {
      return componentTemplate;
   }

   public FrameComponent getFrameComponent() {
      return frameComponent;
   }

   public JComponent getBaseComponent() {
      return InstanceSupport.getBaseComponent(this);
   }

   public ComponentBounds getComponentBounds() {
      return frameComponent.getBounds();
   }

   public SkinFrame getSkinFrame() {
      return skinFrame;
   }

   /**
    * While true, setRollover returns at once, leaving both the flag and the arrow button's model
    * unchanged.
    */
   private boolean rolloverLocked = false;
   /**
    * The last rollover value that setRollover accepted; isRollover reports this field, not the
    * arrow button's model.
    */
   private boolean rollover = false;

   /**
    * The arrow button of the combo box, or null when its look has none.
    */
   public javax.swing.JButton getButton() {
      // Scans the direct children in order and returns the first JButton found; buttons nested
      // deeper are not searched.
      for (int i = 0; i < getComponentCount(); i++) {
         if (getComponent(i) instanceof javax.swing.JButton) {
            return (javax.swing.JButton)getComponent(i);
         }
      }
      return null;
   }

   /**
    * While locked, the rollover look stays as it is.
    */
   public void lockButtonRollover(boolean lock) {
      rolloverLocked = lock;
   }

   public void setRollover(boolean rollover) {
      if (rolloverLocked) {
         return;
      }
      this.rollover = rollover;
      // When there is no arrow button, the flag is still stored and the combo box still repaints.
      javax.swing.JButton button = getButton();
      if (button != null) {
         button.getModel().setRollover(rollover);
      }
      repaint();
   }

   public boolean isRollover() {
      return rollover;
   }

}
