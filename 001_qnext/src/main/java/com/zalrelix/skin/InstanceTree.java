package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.UIManager;

/**
 * A JTree that a skin window builds from a template.
 */
public class InstanceTree extends JTree implements InstanceQuery {

   private static final long serialVersionUID = 1L;

   private final SkinFrame skinFrame;
   private final ComponentTemplate componentTemplate;
   private final FrameComponent frameComponent;
   private Color selectionBackground = UIManager.getColor("Tree.selectionBackground");

   public InstanceTree(SkinFrame frame, ComponentTemplate template, FrameComponent frameComponent, Insets insets) {
      this.skinFrame = frame;
      this.componentTemplate = template;
      this.frameComponent = frameComponent == null ? new FrameTree() : frameComponent;
      if (template != null) {
         setName(template.getName());
      }
      if (insets != null && (insets.top | insets.left | insets.bottom | insets.right) != 0) {
         setBorder(javax.swing.BorderFactory.createEmptyBorder(insets.top,insets.left,insets.bottom,insets.right));
      }
      this.frameComponent.realizeComponent(frame == null ? Skin.getCurrent() : frame.getSkin(),this,template);
      if (template instanceof ComponentTree && ((ComponentTree)template).getRowHeight() > 0) {
         setRowHeight(((ComponentTree)template).getRowHeight());
      }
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
    * The color the rows of the tree are painted with when selected.
    */
   public Color getSelectionBackground() {
      return selectionBackground;
   }

   public void setSelectionBackground(Color color) {
      selectionBackground = color;
      repaint();
   }

}
