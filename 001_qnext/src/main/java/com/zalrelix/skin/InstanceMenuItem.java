/*
 * Builds a JMenuItem from a skin template, with text and action bound through InstanceSupport, and
 * keeps its own checked state for items that toggle. setState keeps the field, the Swing selection
 * and a check or uncheck image from the skin in step.
 */
package com.zalrelix.skin;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * A JMenuItem that a skin window builds from a template.
 */
public class InstanceMenuItem extends JMenuItem implements InstanceQuery {

   private static final long serialVersionUID = 1L;

   private final SkinFrame skinFrame;
   private final ComponentTemplate componentTemplate;
   private final FrameComponent frameComponent;

   public InstanceMenuItem(SkinFrame frame, ComponentTemplate template, FrameComponent frameComponent, Insets insets) {
      this.skinFrame = frame;
      this.componentTemplate = template;
      // A null frame component becomes a plain FrameComponent, so the field is never null.
      this.frameComponent = frameComponent == null ? new FrameComponent() : frameComponent;
      if (template != null) {
         setName(template.getName());
      }
      if (insets != null && (insets.top | insets.left | insets.bottom | insets.right) != 0) {
         setBorder(javax.swing.BorderFactory.createEmptyBorder(insets.top,insets.left,insets.bottom,insets.right));
      }
      this.frameComponent.realizeComponent(frame == null ? Skin.getCurrent() : frame.getSkin(),this,template);
      InstanceSupport.applyText(this,frame,template);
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
    * getState reads this field, so a selection changed directly through setSelected does not show
    * in it.
    */
   private boolean state = false;

   /**
    * The checked state of a menu item that toggles.
    */
   public boolean getState() {
      return state;
   }

   public void setState(boolean state) {
      this.state = state;
      setSelected(state);
      Icon check = Skin.findImage(state ? "Image.Menu.Check" : "Image.Menu.Uncheck");
      // Checking with no check image keeps the old icon; unchecking sets the uncheck image, or no
      // icon at all when the skin has none.
      if (check != null || !state) {
         setIcon(check);
      }
      repaint();
   }

}
