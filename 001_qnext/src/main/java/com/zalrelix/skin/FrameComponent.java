package com.zalrelix.skin;

import java.awt.Container;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * How one component sits in its skin window: its bounds in the parent, its border and whether
 * the skin layout places it (skin bounded) or the parent's own layout does.
 */
public class FrameComponent {

   private ComponentBounds bounds = new ComponentBounds();
   private boolean skinBounded = true;
   private boolean focusable = true;
   private String borderName = null;

   public ComponentBounds getBounds() {
      return bounds;
   }

   public void setBounds(ComponentBounds bounds) {
      this.bounds = bounds;
   }

   public void setSkinBounded(boolean skinBounded) {
      this.skinBounded = skinBounded;
   }

   public void setFocusable(boolean focusable) {
      this.focusable = focusable;
   }

   public boolean isFocusable() {
      return focusable;
   }

   public void setBorderName(String name) {
      borderName = name;
   }

   /**
    * The border widths plus the template's padding.
    */
   public Insets getBorderInsets(Skin skin, ComponentTemplate template) {
      Insets insets = template == null ? new Insets(0,0,0,0) : template.getPadding();
      if (borderName != null && skin != null) {
         Insets b = skin.findBorder(borderName).getInsets();
         insets.top += b.top;
         insets.left += b.left;
         insets.bottom += b.bottom;
         insets.right += b.right;
      }
      return insets;
   }

   /**
    * Gives the component the template's look and this frame's border.
    */
   public void realizeComponent(Skin skin, JComponent component, ComponentTemplate template) {
      if (template != null) {
         template.apply(skin,component);
      }
      if (borderName != null && skin != null) {
         component.setBorder(new SkinBorder(skin.findBorder(borderName)));
      }
      component.setFocusable(focusable);
   }

   /**
    * Adds the component to the parent, placed by these bounds when skin bounded.
    */
   public void realizeParent(Container parent, JComponent component) {
      if (parent instanceof javax.swing.JSplitPane) {
         // A splitter holds its first child on top (or left) and its second below (or right)
         javax.swing.JSplitPane split = (javax.swing.JSplitPane)parent;
         if (split.getClientProperty("FrameComponent.first") == null) {
            split.putClientProperty("FrameComponent.first",component);
            split.setTopComponent(component);
         } else {
            split.setBottomComponent(component);
         }
      } else if (skinBounded) {
         if (!(parent.getLayout() instanceof SkinLayout)) {
            parent.setLayout(new SkinLayout());
         }
         parent.add(component,bounds);
      } else {
         parent.add(component);
      }
   }

}
