/*
 * Lays out a container's children by the ComponentBounds each was added with. layoutContainer
 * takes the parent's size less its insets as the inner area, lets each child's bounds resolve a
 * rectangle against that area and the child's preferred size, and shifts the result by the insets.
 * A child with no bounds fills the inner area. The preferred size is the fixed one when given, or
 * else the largest child width and height plus the insets.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Places each child by its ComponentBounds, evaluated against the parent's inner size. Children
 * added without bounds fill the parent.
 */
public class SkinLayout implements LayoutManager2 {

   /**
    * Keyed by component. Only ComponentBounds constraints are stored, so a child added with any
    * other constraint, or none, has no entry and fills the parent.
    */
   private final Hashtable bounds = new Hashtable();
   /**
    * When not null, preferredLayoutSize returns a copy of this and ignores the children.
    */
   private Dimension preferred = null;

   public SkinLayout() {
   }

   public SkinLayout(Dimension preferred) {
      this.preferred = preferred;
   }

   public void addLayoutComponent(Component comp, Object constraints) {
      if (constraints instanceof ComponentBounds) {
         bounds.put(comp,constraints);
      }
   }

   /**
    * Children added by name get no bounds and so fill the parent.
    */
   public void addLayoutComponent(String name, Component comp) {
   }

   public void removeLayoutComponent(Component comp) {
      bounds.remove(comp);
   }

   public ComponentBounds getBounds(Component comp) {
      return (ComponentBounds)bounds.get(comp);
   }

   public void layoutContainer(Container parent) {
      Insets in = parent.getInsets();
      // For example, a 200x100 parent with insets of 5 on every side gives an inner area of
      // 190x90.
      Dimension inner = new Dimension(parent.getWidth() - in.left - in.right,parent.getHeight() - in.top - in.bottom);
      for (int i = 0; i < parent.getComponentCount(); i++) {
         Component c = parent.getComponent(i);
         ComponentBounds b = (ComponentBounds)bounds.get(c);
         Rectangle r = b == null ? new Rectangle(0,0,inner.width,inner.height) : b.resolve(inner,c.getPreferredSize());
         // The resolved rectangle is relative to the inner area, so the insets are added back.
         // With left and top insets of 5, a child resolved at 10,10 lands at 15,15.
         c.setBounds(in.left + r.x,in.top + r.y,r.width,r.height);
      }
   }

   public Dimension preferredLayoutSize(Container parent) {
      if (preferred != null) {
         return new Dimension(preferred);
      }
      Dimension d = new Dimension(0,0);
      for (int i = 0; i < parent.getComponentCount(); i++) {
         Dimension p = parent.getComponent(i).getPreferredSize();
         // a child whose layout has no preference (null) adds nothing
         if (p != null) {
            // Width and height are maximised separately, so children of 100x20 and 40x60 give
            // 100x60 before the insets are added.
            d.width = Math.max(d.width,p.width);
            d.height = Math.max(d.height,p.height);
         }
      }
      Insets in = parent.getInsets();
      d.width += in.left + in.right;
      d.height += in.top + in.bottom;
      return d;
   }

   public Dimension minimumLayoutSize(Container parent) {
      return new Dimension(0,0);
   }

   public Dimension maximumLayoutSize(Container target) {
      return new Dimension(Integer.MAX_VALUE,Integer.MAX_VALUE);
   }

   public float getLayoutAlignmentX(Container target) {
      return 0.5f;
   }

   public float getLayoutAlignmentY(Container target) {
      return 0.5f;
   }

   public void invalidateLayout(Container target) {
   }

}
