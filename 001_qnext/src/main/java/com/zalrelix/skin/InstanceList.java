/*
 * Builds a JList from a skin template and installs a new DefaultListModel, whose items can be
 * added and removed. indexOf searches whichever model is installed at the time it is called.
 */
package com.zalrelix.skin;

import java.awt.Insets;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * A JList that a skin window builds from a template.
 */
public class InstanceList extends JList implements InstanceQuery {

   private static final long serialVersionUID = 1L;

   private final SkinFrame skinFrame;
   private final ComponentTemplate componentTemplate;
   private final FrameComponent frameComponent;

   public InstanceList(SkinFrame frame, ComponentTemplate template, FrameComponent frameComponent, Insets insets) {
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
      // Set after realizeComponent, this replaces any model installed before it, so the list is
      // empty when construction ends.
      setModel(new DefaultListModel());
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
    * Where the value stands in the list, or -1.
    */
   public int indexOf(Object value) {
      javax.swing.ListModel model = getModel();
      for (int i = 0; i < model.getSize(); i++) {
         Object item = model.getElementAt(i);
         // Matching uses equals, and a null value matches only a null item; the scan goes in
         // order, so for duplicates the lowest index is returned.
         if (item == null ? value == null : item.equals(value)) {
            return i;
         }
      }
      return -1;
   }

}
