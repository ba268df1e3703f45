/*
 * Creates a transparent panel for a skin window from a template that lays its children out in a
 * row from the leading edge, and answers InstanceQuery from the frame, template and frame
 * component it keeps. Two static helpers build a ToolTip for a component and give a tool tip the
 * skin's tool tip colours.
 */
package com.zalrelix.skin;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A JPanel that a skin window builds from a template.
 */
public class InstanceToolBox extends JPanel implements InstanceQuery {

   private static final long serialVersionUID = 1L;

   private final SkinFrame skinFrame;
   private final ComponentTemplate componentTemplate;
   private final FrameComponent frameComponent;

   public InstanceToolBox(SkinFrame frame, ComponentTemplate template, FrameComponent frameComponent, Insets insets) {
      this.skinFrame = frame;
      this.componentTemplate = template;
      // Null becomes a FramePanel rather than a plain FrameComponent.
      this.frameComponent = frameComponent == null ? new FramePanel() : frameComponent;
      if (template != null) {
         setName(template.getName());
      }
      if (insets != null && (insets.top | insets.left | insets.bottom | insets.right) != 0) {
         setBorder(javax.swing.BorderFactory.createEmptyBorder(insets.top,insets.left,insets.bottom,insets.right));
      }
      this.frameComponent.realizeComponent(frame == null ? Skin.getCurrent() : frame.getSkin(),this,template);
      // Set after realizing, so this layout is the one used: children packed from the leading edge
      // with 2 pixels between them and no vertical gap.
      setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEADING,2,0));
      setOpaque(false);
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
    * A tool tip for the component in the skin's look.
    */
   public static ToolTip createToolTip(JComponent component) {
      return new ToolTip(component);
   }

   /**
    * Gives the tool tip the skin's tool tip colours and returns it.
    */
   public static javax.swing.JToolTip setToolTip(Skin skin, javax.swing.JToolTip tip) {
      // Each colour is set only when resolveColor returns one; with no skin, or a null from
      // resolveColor, the tip keeps its own colour and is returned unchanged.
      if (skin != null) {
         java.awt.Color background = skin.resolveColor("ToolTip.Background",null);
         java.awt.Color foreground = skin.resolveColor("ToolTip.Foreground",null);
         if (background != null) {
            tip.setBackground(background);
         }
         if (foreground != null) {
            tip.setForeground(foreground);
         }
      }
      return tip;
   }

}
