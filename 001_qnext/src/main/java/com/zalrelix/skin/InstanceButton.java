/*
 * Builds a JButton from a skin template and keeps the frame, template and frame component it came
 * from for InstanceQuery callers. The constructor names the button after the template, adds an
 * empty border for non-zero insets, and hands the button to the frame component's realizeComponent
 * with the frame's skin, or Skin.getCurrent() when there is no frame. It then applies text, image
 * and action through InstanceSupport.
 */
package com.zalrelix.skin;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JButton;

/**
 * A JButton that a skin window builds from a template.
 */
public class InstanceButton extends JButton implements InstanceQuery {

   private static final long serialVersionUID = 1L;

   private final SkinFrame skinFrame;
   private final ComponentTemplate componentTemplate;
   private final FrameComponent frameComponent;

   public InstanceButton(SkinFrame frame, ComponentTemplate template, FrameComponent frameComponent, Insets insets) {
      this.skinFrame = frame;
      this.componentTemplate = template;
      // A null frame component is replaced by a plain FrameComponent, so the field is never null
      // and getComponentBounds can call it without a check.
      this.frameComponent = frameComponent == null ? new FrameComponent() : frameComponent;
      if (template != null) {
         setName(template.getName());
      }
      // OR-ing the four sides is non-zero when any side is non-zero: insets of 0,2,0,0 give 2 and
      // get an empty border, while all zeros leave the border as it is.
      if (insets != null && (insets.top | insets.left | insets.bottom | insets.right) != 0) {
         setBorder(javax.swing.BorderFactory.createEmptyBorder(insets.top,insets.left,insets.bottom,insets.right));
      }
      this.frameComponent.realizeComponent(frame == null ? Skin.getCurrent() : frame.getSkin(),this,template);
      InstanceSupport.applyText(this,frame,template);
      InstanceSupport.applyImage(this,template);
      InstanceSupport.bindAction(this,frame,template);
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
    * Back to the plain look, after a press or rollover that the skin drew.
    */
   public void resetState() {
      getModel().setRollover(false);
      getModel().setArmed(false);
      getModel().setPressed(false);
   }

   /**
    * Makes this the button that Enter presses in its window.
    */
   public void setDefault(boolean isDefault) {
      javax.swing.JRootPane root = getRootPane();
      if (root != null) {
         // True makes this the root pane's default button; false clears the default only when it
         // is this button and otherwise keeps the existing one. With no root pane yet, only the
         // default-capable flag changes.
         root.setDefaultButton(isDefault ? this : (root.getDefaultButton() == this ? null : root.getDefaultButton()));
      }
      setDefaultCapable(isDefault);
   }

}
