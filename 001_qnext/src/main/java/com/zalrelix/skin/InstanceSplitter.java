package com.zalrelix.skin;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/**
 * A JSplitPane that a skin window builds from a template: orientation="vertical" puts its first
 * component on top of the second, divider="n" places the divider n pixels from the left or top.
 */
public class InstanceSplitter extends JSplitPane implements InstanceQuery {

   private static final long serialVersionUID = 1L;

   private final SkinFrame skinFrame;
   private final ComponentTemplate componentTemplate;
   private final FrameComponent frameComponent;

   public InstanceSplitter(SkinFrame frame, ComponentTemplate template, FrameComponent frameComponent, Insets insets) {
      this.skinFrame = frame;
      this.componentTemplate = template;
      this.frameComponent = frameComponent == null ? new FrameComponent() : frameComponent;
      if (template != null) {
         setName(template.getName());
         if ("vertical".equals(template.getAttribute("orientation"))) {
            setOrientation(VERTICAL_SPLIT);
         }
         // The divider's first place, in pixels from the left or top
         String divider = template.getAttribute("divider");
         if (divider != null) {
            setDividerLocation(Integer.parseInt(divider.trim()));
         }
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

}
